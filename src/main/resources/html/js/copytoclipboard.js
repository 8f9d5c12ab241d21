/* Copy to Clipboard button of the status pages: copies the page's text. */
function copyToClipboard() {
  var text = document.getElementById('fr-main').innerText;
  if (navigator.clipboard) {
    navigator.clipboard.writeText(text);
  } else {
    var area = document.createElement('textarea');
    area.value = text;
    document.body.appendChild(area);
    area.select();
    document.execCommand('copy');
    document.body.removeChild(area);
  }
}
document.addEventListener('click', function (e) {
  if (e.target && e.target.id === 'copy_to_clipboard') copyToClipboard();
});
