/*
 * Fetches the tasks changed since a given edit time and turns each JSON entry into a TaskEntity
 * for the caller's Handler. setEditTime must be called before the download starts so that
 * prepareMsg can send edit_time. processData checks the reply envelope, maps each list item field
 * by field, and posts one Message. On success arg1 is 0, obj holds the list, and the Bundle
 * carries TASK_CAP, TASK_LIMIT and the newest edit time seen. Every failure path posts arg1 -1
 * with no list.
 */
package com.allenex.memoplus.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.task.TaskEntity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskAllDownloader extends Downloader
{
    /**
     * Edit time sent as the request parameter; processData keeps its own local of the same name
     * for the newest time found in the reply.
     */
    private String editTime;
    /**
     * Handed to decodeTriggerData and decodeFireData for each parsed task.
     */
    private Context context;

    public TaskAllDownloader(Context context, Handler handler, String url)
    {
        super(handler, url);
        this.context = context;
    }

    public void setEditTime(String editTime)
    {
        this.editTime = editTime;
    }

    @Override
    void prepareMsg(Map<String, String> params)
    {
        params.put("edit_time", editTime);
    }

    @Override
    public void processData(String result)
    {
        Message msg = new Message();

        try
        {
            // Missing, empty or timed-out replies end here with arg1 -1, before any JSON parsing.
            if (result == null || result.equals("") || result.equals("TIME_OUT"))
            {
                msg.arg1 = -1;
                handler.sendMessage(msg);
                return;
            }

            JSONObject jsonObject = new JSONObject(result);

            int no = jsonObject.getInt("no");
            // A nonzero no means the server reported an error, so nothing under data is read.
            if (no != 0)
            {
                msg.arg1 = -1;
                handler.sendMessage(msg);
                return;
            }

            JSONObject dataJsonObject = jsonObject.getJSONObject("data");

            if (dataJsonObject == null)
            {
                msg.arg1 = -1;
                handler.sendMessage(msg);
                return;
            }

            // num gates the list: when it is 0 or less the list key is not read, and an empty list
            // is posted along with the caps.
            int num = dataJsonObject.getInt("num");
            int taskCap = dataJsonObject.getInt("task_cap");
            int taskLimit = dataJsonObject.getInt("task_upper_limit");
            // Starts at 0 and only grows, so it ends as the largest edit_time in the list; for
            // items with 100, 250 and 180 it ends at 250, and it stays 0 if no item has the key.
            long editTime = 0;
            ArrayList<TaskEntity> list = new ArrayList<TaskEntity>();

            //有数据返回
            if (num > 0)
            {
                JSONArray jsonArray = dataJsonObject.getJSONArray("list");
                int length = jsonArray.length();

                for (int i = 0; i < length; i++)
                {
                    JSONObject taskJsonObject = jsonArray.getJSONObject(i);

                    if (taskJsonObject.has("edit_time") && editTime < taskJsonObject.getLong("edit_time"))
                    {
                        editTime = taskJsonObject.getLong("edit_time");
                    }

                    TaskEntity taskEntity = new TaskEntity();
                    taskEntity.taskId = taskJsonObject.getInt("id");
                    taskEntity.title = taskJsonObject.getString("name");
                    taskEntity.status = taskJsonObject.getInt("status");
                    taskEntity.isLoop = taskJsonObject.getInt("is_loop");
                    taskEntity.trId = taskJsonObject.getString("trid");
                    taskEntity.frId = taskJsonObject.getString("frid");
                    taskEntity.tcId = taskJsonObject.getInt("tchannel");
                    taskEntity.fcId = taskJsonObject.getInt("fchannel");
                    taskEntity.summary[0] = taskJsonObject.getString("desc");
                    taskEntity.taskType = taskJsonObject.getInt("type");

                    String content = null;

                    //设置rule(四种类型)
                    taskEntity.loopType = 1;
                    // Month wins over year and year over week, and a value of "0" is skipped. A
                    // week of 127, or no usable value at all, falls back to type 1 with no
                    // loopContent; for month "0" and year "5" the result is type 4 with content
                    // "5".
                    if (taskJsonObject.has("month") && !taskJsonObject.getString("month").equals("0"))
                    {
                        content = taskJsonObject.getString("month");
                        taskEntity.loopType = 3;
                    }
                    else if (taskJsonObject.has("year") && !taskJsonObject.getString("year").equals("0"))
                    {
                        content = taskJsonObject.getString("year");
                        taskEntity.loopType = 4;
                    }
                    else if (taskJsonObject.has("week") && !taskJsonObject.getString("week").equals("127"))
                    {
                        // The week is read as an int and reformatted through
                        // AppUtils.formatIntToString before it is stored.
                        content = AppUtils.formatIntToString(taskJsonObject.getInt("week"));
                        taskEntity.loopType = 2;
                    }
                    else
                    {
                        taskEntity.loopType = 1;
                    }

                    // When no rule value was found, loopContent is left as TaskEntity set it.
                    if (content != null)
                    {
                        taskEntity.loopContent = content;
                    }

                    // Map the server's task status onto the local one
                    if (5 == taskEntity.status)
                    {
                        // Server status 5 becomes 3, and 3 or 4 become 1; other values are kept.
                        // Because the branches are joined by else-if, a 5 turned into 3 is not
                        // remapped to 1, so a server 4 ends as 1 and a server 5 ends as 3.
                        taskEntity.status = 3;
                    }
                    else if ((4 == taskEntity.status) || (3 == taskEntity.status))
                    {
                        taskEntity.status = 1;
                    }

                    if (taskJsonObject.has("tr_count"))
                    {
                        // A missing or 0 tr_count is stored as 1; any other value, negative
                        // included, passes through unchanged.
                        taskEntity.triggerCount = taskJsonObject.getInt("tr_count");
                        if(taskEntity.triggerCount == 0)
                        {
                            taskEntity.triggerCount = 1;
                        }
                    }
                    else
                    {
                        taskEntity.triggerCount = 1;
                    }

                    if (taskJsonObject.has("fr_count"))
                    {
                        // Same rule as the trigger count: a missing or 0 fr_count is stored as 1.
                        taskEntity.fireCount = taskJsonObject.getInt("fr_count");
                        if(taskEntity.fireCount == 0)
                        {
                            taskEntity.fireCount = 1;
                        }
                    }
                    else
                    {
                        taskEntity.fireCount = 1;
                    }

                    taskEntity.triggerData = taskJsonObject.getString("tdata");
                    taskEntity.fireData = taskJsonObject.getString("fdata");

                    // The counts and the raw data strings must be set before these calls, since
                    // each decode is given the count and the string just stored.
                    taskEntity.decodeTriggerData(context, taskEntity.triggerCount, (String)taskEntity.triggerData);
                    taskEntity.decodeFireData(context, taskEntity.fireCount, (String)taskEntity.fireData);

                    list.add(taskEntity);
                }
            }

            // This is also reached with an empty list when num is 0, so success does not mean any
            // tasks came back.
            msg.arg1 = 0;
            msg.obj = list;

            Bundle bundle = new Bundle();
            bundle.putInt("TASK_CAP", taskCap);
            bundle.putInt("TASK_LIMIT", taskLimit);
            bundle.putLong("EDIT_TIME", editTime);

            msg.setData(bundle);
            handler.sendMessage(msg);
        }
        catch (JSONException e)
        {
            // A missing key or a wrong type anywhere aborts the whole batch: tasks parsed so far
            // are dropped and arg1 -1 is posted.
            jsonExeptoin(19);
            e.printStackTrace();

            msg.arg1 = -1;
            handler.sendMessage(msg);
        }
    }
}
