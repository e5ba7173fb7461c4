package com.ralvovo.model;

/** Service plan codes as the cloud reports them. */
public class ServicePlans {
    /** US11 is the professional-monitoring plan. */
    public enum ServicePlan { US11 }
}
