// Stand-in for the maker's GeeTaskService: only the members this project calls.
package org.gardavan.wangee.gs;

import org.gardavan.wangee.event.GeeTaskEventListener;
import org.gardavan.wangee.job.GeeTask;

public interface GeeTaskService {

    void runTask(GeeTask geeTask);

    void stopTask(String taskId);

    void setEventListener(GeeTaskEventListener geeTaskEventListener);
}
