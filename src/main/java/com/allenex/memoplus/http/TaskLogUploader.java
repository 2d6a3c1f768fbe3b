/*
 * Posts task_id and last_lid, both fixed at construction, alongside the shared Uploader fields; no
 * handler is set, and a subclass must supply processMsg to read the reply.
 */
package com.allenex.memoplus.http;

import java.util.Map;

public abstract class TaskLogUploader extends Uploader
{
    private int taskId;
    private int last_lid;

    public TaskLogUploader(int taskId, int lastLid, String url)
    {
        super(null, url);

        this.taskId = taskId;
        last_lid = lastLid;
    }

    @Override
    void prepareData(Map<String, String> params, Form[] files)
    {
        params.put("task_id", new StringBuilder(String.valueOf(taskId)).toString());
        params.put("last_lid", new StringBuilder(String.valueOf(last_lid)).toString());
    }
}
