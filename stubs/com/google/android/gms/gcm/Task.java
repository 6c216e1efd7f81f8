// Stand-in for play-services-gcm (served by no registry): a task for GcmNetworkManager, named by
// its tag and the GcmTaskService that runs it.
package com.google.android.gms.gcm;

public abstract class Task {
    final String serviceName;
    final String tag;
    final int requiredNetwork;

    Task(Builder builder) {
        serviceName = builder.serviceName;
        tag = builder.tag;
        requiredNetwork = builder.requiredNetwork;
    }

    public String getTag() {
        return tag;
    }

    public String getServiceName() {
        return serviceName;
    }

    public abstract static class Builder {
        String serviceName;
        String tag;
        int requiredNetwork;

        public Builder setService(Class<? extends GcmTaskService> service) {
            serviceName = service.getName();
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return this;
        }

        public abstract Task build();
    }
}
