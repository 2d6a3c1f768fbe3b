/*
 * Posts task_id to mark one task finished; it has no handler and its processMsg is empty, so the
 * server's reply is dropped.
 */
package com.allenex.memoplus.http;

import java.util.Map;

public class TaskFinishUploader extends Uploader
{
    private int taskID;

    public TaskFinishUploader(int taskId, String url)
    {
        super(null, url);
        taskID = taskId;
    }

    @Override
    void prepareData(Map<String, String> params, Form[] files)
    {
        params.put("task_id", new StringBuilder(String.valueOf(taskID)).toString());
    }

    @Override
    public void processMsg(String msg)
    {

    }
}
