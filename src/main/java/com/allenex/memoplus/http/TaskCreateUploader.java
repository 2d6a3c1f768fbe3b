/*
 * Posts a TaskEntity as task_data to create a task, or, after setTaskId, for that task id; a
 * subclass supplies processMsg to read the reply.
 */
package com.allenex.memoplus.http;

import android.os.Handler;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.task.TaskEntity;

import java.util.Map;

public abstract class TaskCreateUploader extends Uploader
{
    private TaskEntity taskEntity;
    /**
     * Integer.MAX_VALUE means no id was set, and in that case task_id is left out of the request.
     */
    private int id = Integer.MAX_VALUE;

    public TaskCreateUploader(Handler handler, TaskEntity taskEntity, String url)
    {
        super(handler, url);
        this.taskEntity = taskEntity;
    }

    public void setTaskId(int id)
    {
        this.id = id;
    }

    @Override
    void prepareData(Map<String, String> params, Form[] files)
    {
        if(Integer.MAX_VALUE != id)
        {
            params.put("task_id", String.valueOf(id));
        }

        params.put("status", "1");
        // The built content goes through AppUtils.toUnicode before it is sent, and status is sent
        // as 1 on every call.
        params.put("task_data", AppUtils.toUnicode(taskEntity.buildFormattedContent().toString()));
    }
}
