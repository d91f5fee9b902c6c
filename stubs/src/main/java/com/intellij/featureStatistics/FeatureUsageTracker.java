// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.featureStatistics;

import com.intellij.openapi.application.ApplicationManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Counts how often each feature was used (kept in memory; the stand-in sends nothing anywhere). */
public class FeatureUsageTracker {
  private final Map<String, Integer> myUsage = new ConcurrentHashMap<>();

  public static FeatureUsageTracker getInstance() {
    return ApplicationManager.getApplication().getService(FeatureUsageTracker.class);
  }

  public void triggerFeatureUsed(String featureId) {
    myUsage.merge(featureId, 1, Integer::sum);
  }

  public int getUsageCount(String featureId) {
    return myUsage.getOrDefault(featureId, 0);
  }
}
