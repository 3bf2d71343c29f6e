// Stand-in for the maker's GeeTask: only the members this project calls.
package org.gardavan.wangee.job;

public interface GeeTask {

    String getJobId();

    String getTaskId();

    String getJobType();

    Object getPayload();
}
