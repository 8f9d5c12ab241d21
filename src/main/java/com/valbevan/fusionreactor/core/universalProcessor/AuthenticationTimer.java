package com.valbevan.fusionreactor.core.universalProcessor;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.service.FusionReactorService;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.logging.Level;

/**
 * Limits recent login failures per channel. There is one shared instance per channel name.
 */
public class AuthenticationTimer {
  private static HashMap timers = new HashMap();

  private LinkedList failures = new LinkedList();
  
  private String channelName;

  int occurrences;

  long timeout;

  private AuthenticationTimer(int occurrences, long timeout, String channelName) {
    this.timeout = timeout;
    this.occurrences = occurrences;
    this.channelName = channelName;
  }

  /**
   * Limits are read from configuration only when a channel is first seen. The defaults are 3
   * failures and 5000 ms.
   */
  public static synchronized AuthenticationTimer instance(String channelName) {
    if (!timers.containsKey(channelName)) {
      int occurrences = FusionReactor.configuration.getIntValue(
          "authentication.occurrences", 3);
      long timeout = FusionReactor.configuration.getLongValue(
          "authentication.timeout", 5000L);
      timers.put(channelName, new AuthenticationTimer(occurrences, timeout,
          channelName));
    }
    return (AuthenticationTimer) timers.get(channelName);
  }

  public synchronized void recordFailure(String user, String password,
      InetAddress address) {
    FailureRecord rec = new FailureRecord(user, address, System
        .currentTimeMillis(), password);
    failures.add(rec);
    FusionReactorService.logService.log("reactor", Level.WARNING, rec
        .toString());
    // Keeps at most occurrences records and drops the oldest, so the list stays bounded.
    while (failures.size() > occurrences) {
      failures.removeFirst();
    }
  }

  /**
   * Refuses attempts only when every kept failure is newer than timeout. With the defaults, three
   * failures within 5 s block attempts until the oldest of them is more than 5 s old.
   */
  public synchronized boolean canAttempt() {
    long cutoffTime = System.currentTimeMillis() - this.timeout;
    int n = 0;
    ListIterator iter = failures.listIterator();
    while (iter.hasNext()) {
      FailureRecord rec = (FailureRecord) iter.next();
      if (rec.getTime() > cutoffTime) n++;
    }
    return (n < this.occurrences);
  }

  private class FailureRecord {
    private String user;

    private InetAddress address;

    private long time;

    private String password;

    public FailureRecord(String user, InetAddress address, long time,
        String password) {
      this.user = user;
      this.address = address;
      this.time = time;
      this.password = password;
    }

    public String getUser() {
      return user;
    }

    public InetAddress getAddress() {
      return address;
    }

    public long getTime() {
      return time;
    }

    public String getPassword() {
      return password;
    }

    public String toString() {
      // The logged text names only the channel, user and address.
      return "Login Failure (Channel: " + channelName + ") [user=" + user + ", address=" + address + "]";
    }
  }
}
