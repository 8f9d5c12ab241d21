package com.valbevan.fusionreactor.pages.enterprise.dashboard;

import com.valbevan.fusionreactor.metrics.MetricHistoricalValues;
import com.valbevan.fusionreactor.metrics.Metrics;
import com.valbevan.fusionreactor.pages.enterprise.dashboard.helper.EDHelper;
import com.valbevan.fusionreactor.pages.enterprise.helper.IGroup;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Aggregated view of a set of servers, computed when the four-argument constructor runs. It holds
 * summed notifications, averaged graph series, gauges and metrics, and the worst alert levels.
 */
public class Group implements IGroup {
  private int id;
  private String name;
  private int notifications;
  private Map<String, Object> graphValues;
  private Map<String, String> gaugeValues;
  private Map<String, String> metrics;

  private List<Server> groupServers;
  private List<Integer> members;
  private AverageCalculator calculator;

  /**
   * Gauge values are scaled onto 0..ANGLE_MAX and clamped to it.
   */
  private final static double ANGLE_MAX = 180;

  private int unread = 0;

  /**
   * Only id, name and members are set. The metric methods and getSerializedObject need the
   * servers, calculator and maps set by the four-argument constructor.
   */
  public Group(int id, String name, List<Integer> members) {
    this.id = id;
    this.name = name;
    this.members = members;
  }

  public Group(int id, String name, List<Server> groupServers, List<Integer> members) {
    this.id = id;
    this.name = name;
    this.groupServers = groupServers;
    this.members = members;
    this.calculator = new AverageCalculator(groupServers);
    this.graphValues = new HashMap<String, Object>();
    this.gaugeValues = new HashMap<String, String>();
    this.metrics = new HashMap<String, String>();
    computeGroupMetrics();
  }

  public Group(String name, List<Server> groupServers, List<Integer> members) {
    this(-1, name, groupServers, members);
    // The id is replaced after delegation, so anything computed in the other constructor still
    // sees -1.
    this.id = this.hashCode();
  }

  /**
   * Gets the servers of this group.
   *
   * @return List with server objects
   */
  public List<Server> getServerList() {
    return groupServers;
  }

  public void zeroNotifications() {
    this.notifications = 0;
    this.unread = 0;
  }

  /**
   * Determine if this server is part of this group.
   */
  public boolean contains(Server currentServer) {
    int serverId = currentServer.getId();
    for (Integer member : members) {
      if (member == serverId) {
        return true;
      }
    }
    return false;
  }

  /**
   * Calls all necessary methods to calculate group metrics
   */
  public void computeGroupMetrics() {
    // Order matters: calculateMetrics reads the req_count graph stored by calculateGraphValues.
    // Notifications are added to the current totals, so call zeroNotifications before running this
    // again.
    calculateNotifications();
    calculateGraphValues();
    calculateMetrics();
  }

  /**
   * Calculates the values for the graphs
   */
  private void calculateGraphValues() {
    // Refreshes reqCount, which the request gauge below reads.
    calculator.update();
    List<Integer> freeMemAverage = new ArrayList<Integer>();
    List<Integer> totalMemAverage = new ArrayList<Integer>();
    List<Integer> requestCountAverage = new ArrayList<Integer>();

    // Don't run if for loop if no Servers exist
    if (groupServers.size() == 0) {
      freeMemAverage.add(0);
      totalMemAverage.add(0);
      requestCountAverage.add(0);
    } else {
      // get the values for each server
      for (Server server : groupServers) {
        MetricHistoricalValues metric = server.getMetricHistoricalValues();
        // Servers without history are skipped but still count in the divisor used by averageList.
        // With three servers and one skipped, the sums of two are divided by three.
        if (metric == null) {
          continue;
        }
        Map<String, Object> graphs = metric.getAsMapForED(server.getMetrics(), server.isPre5Version());

        Map memoryGraph = (Map) graphs.get("memory");
        String allocMem = (String) memoryGraph.get("series1");
        String usedMem = (String) memoryGraph.get("series2");

        Map requestGraph = (Map) graphs.get("req_count");
        String requestCount = (String) requestGraph.get("series1");

        freeMemAverage = aggregateValues(freeMemAverage, usedMem);
        totalMemAverage = aggregateValues(totalMemAverage, allocMem);
        requestCountAverage = aggregateValues(requestCountAverage, requestCount);

      }
    }

    // Divide value by group size for each value
    freeMemAverage = averageList(freeMemAverage);
    totalMemAverage = averageList(totalMemAverage);
    requestCountAverage = averageList(requestCountAverage);

    Map memoryGraph = EDHelper.wrapEDGraphSeries(convertToCSV(totalMemAverage),
      convertToCSV(freeMemAverage), String.valueOf(this.calculator.avgMaxMemory), "MB");

    String requestCsv = convertToCSV(requestCountAverage);
    Map requestGraph = EDHelper.wrapEDGraphSeries(requestCsv, null, "");
    this.calculateGaugeValueForRequest(EDHelper.getMaxValue(requestCsv));

    graphValues.put("memory", SerializeJson.serialize(memoryGraph));
    graphValues.put("req_count", SerializeJson.serialize(requestGraph));
  }

  /**
   * Calculates the gauge value for requests
   *
   * @param maxValue Maximum request value of the graph
   */
  private void calculateGaugeValueForRequest(double maxValue) {
    int value = 0;
    if (maxValue != 0) {
      // For example, reqCount 50 against a graph maximum of 200 gives 45.
      value = (int) (((double) calculator.reqCount / maxValue) * ANGLE_MAX);
    }

    // Both ternary branches promote to double, so the stored text always looks like "45.0" or
    // "180.0".
    this.gaugeValues.put("requests", String.valueOf(value > ANGLE_MAX ? ANGLE_MAX : value));
  }

  /**
   * Iterates through a List, adds each value to a list, and divides it and adds it to another list
   *
   * @param list List of delta values from server graph
   * @return List of averages
   */
  private List<Integer> averageList(List<Integer> list) {
    List<Integer> averages = new ArrayList<Integer>();
    if (groupServers.size() != 0) {
      // Integer division truncates, so sums [7, 10] over three servers give [2, 3].
      for (Integer aList : list) averages.add(aList / groupServers.size());
    } else {
      averages.add(0);
    }
    return averages;
  }

  /**
   * Incremental iterative process to process the memory of each server to a grand total of all servers in the group.
   *
   * @param currentSum Current sum of all previously iterated servers
   * @param toAddCSV   String value of memory values to add to current sum
   * @return A List containing the new sum of the parameters
   */
  private List<Integer> aggregateValues(List<Integer> currentSum, String toAddCSV) {
    // Every CSV entry must parse as an integer, and an empty series throws NumberFormatException.
    // Shorter lists are padded with trailing zeros, so [1, 2, 3] plus "4,5" gives [5, 7, 3].
    List<Integer> split = toIntList(toAddCSV.split(","));
    if (split.size() != currentSum.size()) {
      equalOutLists(split, currentSum);
    }

    List<Integer> newValues = new ArrayList<Integer>();
    for (int i = 0, splitSize = split.size(); i < splitSize; i++) {
      newValues.add(split.get(i) + currentSum.get(i));
    }
    return newValues;
  }

  /**
   * Equals out list sizes so aggregation doesn't fail.
   */
  private void equalOutLists(List<Integer> list1, List<Integer> list2) {
    while (list1.size() > list2.size()) {
      list2.add(0);
    }
    while (list2.size() > list1.size()) {
      list1.add(0);
    }
  }

  /**
   * Converts a String array to an Integer List
   *
   * @param split Array containing the values to convert to Integers
   * @return List of converted values.
   */
  private List<Integer> toIntList(String[] split) {
    List<Integer> is = new ArrayList<Integer>();
    for (String s : split) {
      is.add(Integer.valueOf(s));
    }
    return is;
  }

  /**
   * Converts a List of Integers to a comma separated list.
   *
   * @param values Integer values that will be converted
   * @return A string with all values separated by commas.
   */
  private String convertToCSV(List<Integer> values) {
    return convertToCSV(values.toArray(new Integer[values.size()]));
  }

  /**
   * Converts an Integer array to a comma separated list.
   *
   * @param values Integer array as input.
   * @return A comma separated list
   */
  private String convertToCSV(Integer[] values) {
    if (values.length == 0) return "";
    StringBuilder builder = new StringBuilder();
    for (int i : values) {
      builder.append(i).append(",");
    }
    return builder.substring(0, builder.length() - 1);
  }

  /**
   * Calculates and adds the calculated server metrics to a HashMap.
   */
  private void calculateMetrics() {
    // A fresh calculator reads the servers' current values again.
    this.calculator = new AverageCalculator(groupServers);
    this.metrics = new HashMap<String, String>();
    this.metrics.put("RecentSlowPages", String.valueOf(calculator.slowPages));
    this.metrics.put("ReqCount", getRequestCount());
    this.metrics.put("AvgReqTime", String.valueOf(calculator.avgReqTime));
    this.metrics.put("AvgTotalReqTime", String.valueOf(calculator.avgReqTimeTotal));
    this.metrics.put("AvgDBTime", String.valueOf(calculator.avgDBTime));
    this.metrics.put("AvgMaxMemory", String.valueOf(calculator.avgMaxMemory));
    this.metrics.put("AvgUsedMemory", String.valueOf(calculator.avgUsedMemory));

    this.calculateGaugeValueForMemory(calculator.avgMaxMemory, calculator.avgUsedMemory);
  }

  /**
   * Gets the most recent request count
   *
   * @return The request count
   */
  private String getRequestCount() {
    // Requires calculateGraphValues to have stored req_count already.
    Map graph = (Map) graphValues.get("req_count");
    String series = (String) graph.get("series1");
    float lastValue = EDHelper.getLastValue(series);
    return String.valueOf(lastValue);
  }

  /**
   * Calculates the gauge value for memory.
   *
   * @param avgMaxMemory  Average maximum memory
   * @param avgUsedMemory Average used memory
   */
  private void calculateGaugeValueForMemory(long avgMaxMemory, long avgUsedMemory) {
    int value = 0;
    if (avgMaxMemory != 0) {
      // Used 512 MB of a 1024 MB maximum gives 90.
      value = (int) (((double) avgUsedMemory / avgMaxMemory) * ANGLE_MAX);
    }
    this.gaugeValues.put("memory", String.valueOf(value > ANGLE_MAX ? ANGLE_MAX : value));
  }

  /**
   * Calculates total amount of notifications for a group of servers by adding each servers notification count together.
   */
  private void calculateNotifications() {
    // Adds to the existing totals rather than resetting them.
    for (Server server : groupServers) {
      this.notifications += server.getNotificationCount();
      this.unread += server.getUnreadNotifications();
    }
  }

  /**
   * Converts the group to a map so it can be serialized.
   *
   * @return The group values represented in a map
   */
  public Object getSerializedObject() {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("id", this.id);
    map.put("name", this.name);
    map.put("members", SerializeJson.serialize(this.members));
    map.put("notifications", String.valueOf(this.notifications));
    map.put("unread", String.valueOf(this.unread));
    map.put("status", getWorstMetric());
    map.put("alertingStatus", this.computeAlerts());
    map.put("graphValues", SerializeJson.serialize(this.graphValues));
    map.put("gaugeValues", SerializeJson.serialize(this.gaugeValues));
    map.put("serializedMetrics", SerializeJson.serialize(this.metrics));

    return SerializeJson.serialize(map);
  }

  /**
   * Gets the maximum warning level for each server and bubbles it up to the group.
   *
   * @return The maximum alert level that occurred in the group
   */
  private Map computeAlerts() {
    Map<String, String> map = new HashMap<String, String>();
    for (Server server : groupServers) {
      // Alerts are recalculated for each server, and for each key the worst level across the group
      // is kept.
      EDHelper.calculateAlerts(server);
      Map<String, String> alerts = server.getAlerts();
      for (Map.Entry<String, String> entry : alerts.entrySet()) {
        String value = entry.getValue();
        if (isWorse(value, map.get(entry.getKey()))) {
          map.put(entry.getKey(), entry.getValue());
        }
      }
    }
    return map;
  }

  /**
   * Returns true if there is no current level yet or if first is worse than current.
   */
  private boolean isWorse(String first, String current) {
    if (current == null) return true;
    // Same argument order as getWorstMetric: the level held so far first, the candidate second.
    return Metrics.isWorse(current, first);
  }

  /**
   * Gets the the metric of the worst server. It loops through all the servers and uses one as a control and compares
   * it to the next.
   *
   * @return The worst metric that occurred
   */
  public String getWorstMetric() {
    // An empty group reports OK.
    String worst = "OK";
    for (Server server : groupServers) {
      EDHelper.calculateAlerts(server);
      if (Metrics.isWorse(worst, server.getStatus())) {
        worst = server.getStatus();
      }
    }

    return worst;
  }

  /**
   * Gets the name of the group.
   */
  public String getName() {
    return name;
  }

  /**
   * Gets the ID of the group.
   */
  public int getId() {
    return id;
  }

  /**
   * Gets the collection of members for this group.
   *
   * @return List of member IDs
   */
  public List<Integer> getMembers() {
    return members;
  }

  private static class AverageCalculator {
    private final List<Server> servers;
    private long slowPages = 0;
    private long reqCount = 0;
    private long avgReqTime = 0;
    private long avgReqTimeTotal = 0;
    private long avgDBTime = 0;
    private long avgUsedMemory = 0;
    private long avgMaxMemory = 0;

    private AverageCalculator(List<Server> servers) {
      this.servers = servers;
      this.update();
    }

    /**
     * Calculates the average values of all servers as well as the sums
     */
    public void update() {
      slowPages = 0;
      reqCount = 0;
      float sumReqTime = 0;
      float sumReqTimeTotal = 0;
      float sumDBTime = 0;
      float sumMemory = 0;
      float sumMaxMemory = 0;
      for (Server server : servers) {
        slowPages += server.getSlowPages();
        reqCount += server.getReqCount();
        sumReqTime += server.getReqTime();
        sumReqTimeTotal += server.getTotalRequestTime();
        sumDBTime += server.getDBTime();
        // Bytes to megabytes, so 536870912 bytes adds 512.
        sumMemory += (server.getUsedMemory() / (1024 * 1024F));
        sumMaxMemory += (server.getMaxMemory() / (1024 * 1024F));
      }

      // For an empty group each float sum gives 0/0, which is NaN, and casting NaN to long gives
      // 0, so all averages are 0.
      int size = this.servers.size();
      avgReqTime = (long) (sumReqTime / size);
      avgReqTimeTotal = (long) (sumReqTimeTotal / size);
      avgDBTime = (long) (sumDBTime / size);
      avgUsedMemory = (long) (sumMemory / size);
      avgMaxMemory = (long) (sumMaxMemory / size);
    }

  }

  @Override
  public boolean equals(Object obj) {
    // Groups are equal when their names are equal; any other object is compared by identity.
    if (obj instanceof Group) return ((Group) obj).getName().equals(this.getName());
    return super.equals(obj);
  }
}
