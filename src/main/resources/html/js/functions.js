/*
 * The console's client: loads pages as JSON ("reactor" + FR.ajaxFile + "?p=..."), renders them,
 * and holds the event functions that pages name for their controls, each called as
 * fn(element, args, url, domEvent).
 */
if (!window.frStart) (function () {
var loaded = {}, refreshTimer = null;
FR.page = 'home';
FR.query = '?p=home';

function el(tag, cls, html) {
  var e = document.createElement(tag);
  if (cls) e.className = cls;
  if (html !== undefined && html !== null) e.innerHTML = html;
  return e;
}

function url(query) {
  return 'reactor' + FR.ajaxFile + query;
}

function param(query, name) {
  var m = new RegExp('[?&]' + name + '=([^&]*)').exec(query);
  return m ? decodeURIComponent(m[1].replace(/\+/g, ' ')) : null;
}

/* Fetches a query ("?p=...") or a URL, optionally posting a body; resolves to the parsed JSON or the text. */
function fetchPage(target, body) {
  var opts = { credentials: 'same-origin', headers: { 'X-Requested-With': 'XMLHttpRequest' } };
  if (body) {
    opts.method = 'POST';
    opts.body = body;
    opts.headers['Content-Type'] = 'application/x-www-form-urlencoded';
  }
  return fetch(target.charAt(0) === '?' ? url(target) : target, opts).then(function (r) { return r.text(); })
    .then(function (text) {
      try { return JSON.parse(text); } catch (e) { return text; }
    });
}

/* Opens a page: a "?p=..." query is loaded in place, anything else replaces the document. */
window.frGo = function (target, push) {
  if (!target) return;
  if (target.charAt(0) !== '?') { window.location = target; return; }
  FR.query = target;
  FR.page = param(target, 'p') || 'home';
  if (push !== false) history.pushState(null, '', 'findex.htm' + target);
  return fetchPage(target).then(render);
};

window.frStart = function () {
  document.title = FR.instanceName + ' - Monitoring console';
  window.addEventListener('popstate', function () { frGo(location.search || '?p=home', false); });
  document.addEventListener('click', function (e) {
    var a = e.target.closest && e.target.closest('a');
    var href = a && a.getAttribute('href');
    if (href && href.charAt(0) === '?' && !a.target) { e.preventDefault(); frGo(href); }
  });
  frGo(location.search && param(location.search, 'p') ? location.search : '?p=home', false);
};

function loadToc() {
  fetchPage('?p=toc').then(function (toc) {
    if (!toc || !toc.sidebar) return;
    FR.tocLoaded = true;
    var top = document.getElementById('fr-topbar'), side = document.getElementById('fr-sidebar');
    top.innerHTML = '';
    side.innerHTML = '';
    top.appendChild(tocList(toc.topbar, true));
    side.appendChild(tocList(toc.sidebar, false));
    if (toc.bannerText) top.appendChild(el('div', 'alert alert-' + toc.bannerPriority, '<b>' + toc.bannerTitle + '</b> ' + toc.bannerText));
  });
}

function tocList(items, top) {
  var ul = el('ul', top ? 'fr-topmenu' : 'fr-menu');
  (items || []).forEach(function (item) {
    var li = el('li', item.right === 'true' ? 'right' : '');
    var a = el('a', item.icon || '', item.name || '');
    if (item.link) a.href = item.link;
    if (item.newWindow) a.target = '_blank';
    if (item.title) a.target = item.title;
    li.appendChild(a);
    if (item.badges && (item.badges.error || item.badges.warning || item.badges.info))
      li.appendChild(el('span', 'badge', [item.badges.error, item.badges.warning, item.badges.info].join('/')));
    if (item.children && item.children.length) li.appendChild(tocList(item.children, false));
    ul.appendChild(li);
  });
  return ul;
}

function loadSources(page) {
  (page.css || []).forEach(function (src) {
    if (loaded[src]) return;
    loaded[src] = true;
    var link = el('link');
    link.rel = 'stylesheet';
    link.href = src;
    document.head.appendChild(link);
  });
  (page.js || []).forEach(function (src) {
    var s = el('script');
    if (src.indexOf('func://') === 0) {
      s.text = src.substring(7);
    } else {
      if (loaded[src] || /functions\.js$/.test(src)) return;
      s.src = src;
    }
    loaded[src] = true;
    document.head.appendChild(s);
  });
}

/* Renders any answer: page, popup, response, redirect, injected script, or plain text. */
function render(page) {
  var main = document.getElementById('fr-main'), popup = document.getElementById('fr-popup');
  if (page === null || typeof page !== 'object') {
    main.innerHTML = '';
    main.appendChild(el('pre', '', null)).textContent = String(page);
    return;
  }
  if (page.type === 'redirect') return frGo(page.url);
  if (page.type === 'edRedirect') { window.location = page.url; return; }
  if (page.type === 'inject') { var s = el('script'); s.text = atob(page.code); document.head.appendChild(s); return; }
  if (page.type === 'response') { showResponse(page); return; }
  if (!page.type) { main.innerHTML = ''; main.appendChild(el('pre')).textContent = JSON.stringify(page, null, 2); return; }
  loadSources(page);
  var box = el('div', 'fr-page fr-' + page.type);
  if (page.showHeading !== false) box.appendChild(el('h2', '', page.title));
  if (page.response) box.appendChild(responseBox(page.response));
  box.appendChild(controls(page.topControls, 'fr-controls'));
  if (page.homePageButton) box.lastChild.appendChild(control({ kind: 'button', label: 'Set as Home Page',
    url: '?p=home&newp=' + FR.page + FR.query.replace(/^\?p=[^&]*/, '') }));
  (page.sections || []).forEach(function (section) { box.appendChild(renderSection(section)); });
  box.appendChild(controls(page.bottomControls, 'fr-controls'));
  if (page.footer) box.appendChild(el('div', 'fr-footer', page.footer));
  if (page.type === 'popup') {
    popup.innerHTML = '';
    var close = el('a', 'fr-close', '&times;');
    close.onclick = closePopup;
    box.insertBefore(close, box.firstChild);
    popup.appendChild(box);
    popup.style.display = 'block';
    return;
  }
  closePopup();
  main.innerHTML = '';
  main.appendChild(box);
  document.getElementById('fr-sidebar').style.display = page.showToc === false ? 'none' : '';
  clearTimeout(refreshTimer);
  if (page.refresh && page.refresh.seconds > 0) refreshTimer = setTimeout(doRefresh, page.refresh.seconds * 1000);
  if (!FR.tocLoaded) loadToc();
}

function closePopup() {
  var popup = document.getElementById('fr-popup');
  popup.innerHTML = '';
  popup.style.display = 'none';
}

function responseBox(r) {
  var box = el('div', 'alert alert-' + r.status, '<b>' + (r.title || '') + '</b> ' + (r.message || ''));
  if (r.stack) box.appendChild(el('pre')).textContent = r.stack;
  return box;
}

function showResponse(r) {
  var main = document.getElementById('fr-main');
  main.insertBefore(responseBox(r), main.firstChild);
}

function controls(list, cls) {
  var div = el('div', cls);
  (list || []).forEach(function (c) { div.appendChild(control(c)); });
  return div;
}

/* Runs a control's confirmation, before, event and after functions; without an event its url is opened. */
function fire(c, elem, domEvent) {
  if (c.confirm && !confirm(c.confirm)) return;
  if (c.before && window[c.before] && window[c.before](elem, c) === false) return;
  var fn = c.event && window[c.event];
  var result = fn ? fn(elem, c.eventArgs || [], c.url, domEvent) : frGo(c.url);
  Promise.resolve(result).then(function () {
    if (c.after && window[c.after]) window[c.after](elem, c.afterArgs || []);
  });
}

function control(c) {
  var e;
  if (c.kind === 'select') {
    e = el('select');
    e.id = e.name = c.id;
    e.multiple = !!c.multiple;
    var keys = Object.keys(c.options || {});
    if (c.sort) keys.sort(function (a, b) { return String(c.options[a]).localeCompare(c.options[b]); });
    var selected = String(c.value).split(',');
    keys.forEach(function (k) {
      var o = el('option', '', c.options[k]);
      o.value = k;
      o.selected = selected.indexOf(k) >= 0;
      e.appendChild(o);
    });
    e.onchange = function (ev) { if (c.event) fire(c, e, ev); };
  } else if (c.kind === 'search') {
    e = el('input');
    e.id = c.id;
    e.placeholder = c.placeholder || '';
    e.onkeyup = function (ev) { fire(c, e, ev); };
  } else {
    e = el('button', 'btn' + (c.icon ? ' icon-' + c.icon : ''), c.showLabel === false && c.icon ? '' : c.label);
    e.type = 'button';
    e.id = c.id;
    e.title = c.label || '';
    e.onclick = function (ev) { fire(c, e, ev); };
  }
  e.disabled = !!c.disabled;
  return e;
}

function renderSection(s) {
  var box = el('div', 'fr-section fr-' + s.type + (s['class'] ? ' ' + s['class'] : ''));
  box.id = s.id;
  if (s.title && s.showHeader !== false) box.appendChild(el('h3', '', s.title));
  if (s.type === 'form') box.appendChild(renderForm(s));
  else if (s.type === 'table') box.appendChild(renderTable(s));
  else if (s.type === 'columns') {
    ['left', 'right'].forEach(function (side) {
      var col = el('div', 'fr-column');
      s[side].forEach(function (sub) { col.appendChild(renderSection(sub)); });
      box.appendChild(col);
    });
  } else if (s.type === 'file' || s.type === 'editor') box.appendChild(el('pre')).textContent = s.content;
  else if (s.type === 'custom') renderCustom(s, box);
  return box;
}

function renderCustom(s, box) {
  var v = s.values || {};
  if (s.customType === 'text') { box.appendChild(el('div', v['class'], v.content)); return; }
  fetch('templates/' + s.customType + '.htm', { credentials: 'same-origin' }).then(function (r) { return r.text(); })
    .then(function (html) {
      var div = el('div', '', html.replace(/\{\{(\w+)\}\}/g, function (m, k) { return v[k] === undefined || v[k] === null ? '' : v[k]; }));
      box.appendChild(div);
      Array.prototype.forEach.call(div.querySelectorAll('script'), function (old) {
        var s2 = el('script');
        s2.text = old.text;
        old.parentNode.replaceChild(s2, old);
      });
    });
}

function renderForm(s) {
  var form = el('form');
  form.onsubmit = function () { return false; };
  (s.fields || []).forEach(function (f) {
    if (f.kind === 'header') { form.appendChild(el('h4', 'fr-tab', f.label)).id = 'tab_' + f.id; return; }
    if (f.kind === 'description') { form.appendChild(el('p', f['class'], f.value)); return; }
    if (f.kind === 'hidden') { var h = el('input'); h.type = 'hidden'; h.name = f.id; h.value = f.value; form.appendChild(h); return; }
    var row = el('div', 'fr-field' + (f['class'] ? ' ' + f['class'] : ''));
    row.appendChild(el('label', '', f.label));
    if (f.kind === 'doubleNumber') f.fields.forEach(function (n) { row.appendChild(el('span', '', n.label + ' ')); row.appendChild(input(n)); });
    else if (f.kind === 'select' || f.kind === 'button') row.appendChild(control(f));
    else row.appendChild(input(f));
    if (f.units) row.appendChild(el('span', 'units', f.units));
    if (f.special) row.appendChild(el('span', 'info', f.special));
    if (f.info) row.appendChild(el('div', 'info', f.info));
    form.appendChild(row);
  });
  if (s.submit) form.appendChild(control({ kind: 'button', id: s.id + '_submit', label: s.submit.label, url: s.submit.url,
    event: s.submit.event || 'submitForm', eventArgs: [s.submit.url], before: s.submit.before, after: s.submit.after }));
  if (s.selectedTab && form.querySelector('#tab_' + s.selectedTab)) setTimeout(function () { form.querySelector('#tab_' + s.selectedTab).scrollIntoView(); }, 0);
  return form;
}

function input(f) {
  var i = el('input');
  i.type = f.kind === 'password' ? 'password' : 'text';
  i.id = i.name = f.id;
  i.value = f.value === null || f.value === undefined ? '' : f.value;
  i.placeholder = f.placeholder || '';
  i.disabled = !!f.disabled;
  if (f.kind === 'options') {
    var list = el('datalist');
    list.id = f.id + '_options';
    Object.keys(f.options || {}).forEach(function (k) { var o = el('option'); o.value = k; list.appendChild(o); });
    i.setAttribute('list', list.id);
    var span = el('span');
    span.appendChild(i);
    span.appendChild(list);
    return span;
  }
  return i;
}

function renderTable(s) {
  var div = el('div');
  div.appendChild(controls(s.topControls, 'fr-controls'));
  var table = el('table', 'fr-table'), rows = s.rows || [];
  if (s.headers) {
    var tr = el('tr');
    s.headers.forEach(function (h) { tr.appendChild(el('th', '', h)); });
    table.appendChild(el('thead')).appendChild(tr);
  }
  var body = table.appendChild(el('tbody'));
  rows.concat(s.footer ? [s.footer] : []).forEach(function (r, n) {
    var tr = el('tr', (r['class'] || '') + (n === rows.length ? ' fr-footer' : ''));
    (r.cells || []).forEach(function (c) {
      tr.appendChild(el('td', c['class'], (c.value === null ? '' : c.value) + (c.extras || []).map(function (x) { return '<br><small>' + x + '</small>'; }).join('')));
    });
    if (r.actions) tr.appendChild(el('td')).appendChild(controls(r.actions, 'fr-actions'));
    body.appendChild(tr);
  });
  div.appendChild(table);
  if (!rows.length && s.emptyMessage) div.appendChild(el('p', 'fr-empty', s.emptyMessage));
  return div;
}

function formOf(elem) {
  var scope = elem.closest('.fr-page') || document;
  return elem.closest('form') || scope.querySelector('form');
}

function formBody(form) {
  var body = new URLSearchParams();
  if (form) Array.prototype.forEach.call(form.elements, function (e) {
    if (!e.name) return;
    if (e.multiple) body.append(e.name, Array.prototype.filter.call(e.options, function (o) { return o.selected; }).map(function (o) { return o.value; }).join(','));
    else body.append(e.name, e.value);
  });
  return body.toString();
}

function show(ids, visible) {
  ids.forEach(function (id) {
    var e = document.getElementById(id);
    if (e && e.closest('.fr-field')) e.closest('.fr-field').style.display = visible ? '' : 'none';
  });
}

/* Event functions named by the pages. */
window.backgroundCmd = function (elem, args, cmd) {
  return fetchPage(args[0] || cmd).then(render);
};
window.submitForm = function (elem, args, cmd) {
  return fetchPage(args[0] || cmd, formBody(formOf(elem))).then(render);
};
window.submitFormStatic = window.submitForm;
window.doBeforeSubmit = function () { return true; };
window.doTestBeforeSubmit = function () { return true; };
window.doAfter = function () {};
window.doRefresh = function () { return frGo(FR.query, false); };
window.reloadLog = function (elem) {
  var log = document.getElementById('log_id');
  return frGo('?p=' + FR.page + (log ? '&log=' + encodeURIComponent(log.value) : ''));
};
window.tailLog = function () {
  var pre = document.querySelector('.fr-file pre');
  if (pre) pre.scrollTop = pre.scrollHeight;
  window.scrollTo(0, document.body.scrollHeight);
};
window.sendTestEmail = function (elem, args) {
  var keys = { 'email.destination.type': 'email__destination__type', 'email.server': 'crashprotection__email__server',
    'email.port': 'crashprotection__email__server__port', 'email.from': 'crashprotection__email__address__from',
    'email.user': 'crashprotection__email__server__user', 'email.pass': 'crashprotection__email__server__password',
    'email.ssl': 'email__enable__ssl', 'email.tls': 'email__enable__tls', 'email.hostname': 'email__hostname',
    'test.email': 'crashprotection__email__address__to' };
  var query = args[0] || '?p=' + FR.page;
  Object.keys(keys).forEach(function (k) {
    var e = document.getElementById(keys[k]);
    query += '&' + k + '=' + encodeURIComponent(e ? e.value : '');
  });
  return fetchPage(query).then(render);
};
window.testProxyConnection = function () {
  alert('No proxy test service is available on this instance.');
};
window.emailDestinationTypeChange = function (elem) {
  show(['crashprotection__email__server', 'crashprotection__email__server__port', 'crashprotection__email__server__user',
    'crashprotection__email__server__password', 'email__enable__ssl', 'email__enable__tls'], elem.value === 'Custom');
};
window.proxyAuthChange = function (elem) {
  show(['fr__http__proxyUser', 'fr__http__proxyPassword', 'fr__http__proxyDomain', 'fr__http__proxyWorkstation'], elem.value !== 'None');
};
window.transOptionChange = function (elem) {
  show(['request__customtransaction__name'], elem.value === 'Parameter');
  show(['request__customtransaction__ses__url', 'request__customtransaction__ses__offset'], elem.value === 'URL element');
};
window.disableManager = function () { return frGo('?p=' + FR.page + '&disable=Manager'); };
window.disableObserver = function () { return frGo('?p=' + FR.page + '&disable=Observer'); };
window.initEDSearch = function () {
  var text = (document.getElementById('ed_search') || {}).value || '';
  Array.prototype.forEach.call(document.querySelectorAll('#fr-ed-servers tr'), function (tr) {
    tr.style.display = tr.textContent.toLowerCase().indexOf(text.toLowerCase()) >= 0 ? '' : 'none';
  });
};
window.clearEDSearch = function () {
  var search = document.getElementById('ed_search');
  if (search) search.value = '';
  window.initEDSearch();
};
/* The enterprise dashboard template: lists the monitored instances, refreshed every refresh seconds. */
window.frEnterpriseDashboard = function (link, refresh) {
  fetchPage(link).then(function (data) {
    var body = document.getElementById('fr-ed-servers');
    if (!body) return;
    if (!data || !data.servers) { body.innerHTML = ''; body.appendChild(el('tr')).appendChild(el('td', '', data && data.message || '')); return; }
    var groups = {};
    (data.groups || []).forEach(function (g) { (g.members || []).forEach(function (m) { groups[m] = g.name; }); });
    body.innerHTML = '';
    data.servers.forEach(function (s) {
      var tr = el('tr', 'ed-' + String(s.status).toLowerCase());
      [s.name, s.status, s.version, s.hostname, groups[s.id] || ''].forEach(function (v) { tr.appendChild(el('td')).textContent = v === undefined || v === null ? '' : v; });
      body.appendChild(tr);
    });
    window.initEDSearch();
    if (Number(refresh) > 0 && document.body.contains(body)) setTimeout(function () { window.frEnterpriseDashboard(link, refresh); }, refresh * 1000);
  });
};
})();
