// Stand-in for play-services-gcm's com.google.android.gms.gcm.OneoffTask (not served by any registry): a task for a
// GcmTaskService, named by its tag, to run once within its execution window (in seconds from now).
package com.google.android.gms.gcm;

public class OneoffTask {
    private final String serviceName;
    private final String tag;

    private OneoffTask(Builder builder) {
        serviceName = builder.serviceName;
        tag = builder.tag;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getTag() {
        return tag;
    }

    public static class Builder {
        private String serviceName;
        private String tag;

        public Builder setService(Class<? extends GcmTaskService> service) {
            serviceName = service.getName();
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
