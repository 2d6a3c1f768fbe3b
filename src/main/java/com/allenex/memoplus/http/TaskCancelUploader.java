/*
 * Cancels one task by posting its id as task_id alongside the shared Uploader fields; it has no
 * handler, and a subclass supplies processMsg.
 */
package com.allenex.memoplus.http;

import java.util.Map;

public abstract class TaskCancelUploader extends Uploader
{
    private int taskID;

    public TaskCancelUploader(int taskId, String url)
    {
        super(null, url);
        taskID = taskId;
    }

    @Override
    void prepareData(Map<String, String> params, Form[] files)
    {
        params.put("task_id", new StringBuilder(String.valueOf(taskID)).toString());
    }
}
