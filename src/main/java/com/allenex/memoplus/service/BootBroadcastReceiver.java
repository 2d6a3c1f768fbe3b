/*
 * On any broadcast it restarts the polling service and re-arms the time triggers of active tasks
 * with tc_id 1 and task_type 2 or 3. For each such task it runs the fixed-time (TDT01) and cyclic
 * (TDT02) trigger entities it has, handing them the task id in a Bundle.
 */
package com.allenex.memoplus.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.task.TaskEntity;

import java.util.List;

public class BootBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		PollingService.startPollingService(context.getApplicationContext());
		TaskManager taskManager = TaskManager.getTaskManager(context);
		List<TaskEntity> taskList = taskManager.queryTask("tc_id = 1 AND status = 1 AND task_type in (2, 3)");
		Log.d("", "");
		for(TaskEntity task : taskList) {
			if(3 != task.status){// re-schedule time triggers of tasks that are not deactivated
				Entity fixTime =  task.getTriggerEntity("TDT01");
				if(null != fixTime) {
					Bundle bundle = new Bundle();
					bundle.putInt("TASKID", task.taskId);
					// Each execute gets its own new Bundle, so keys from one trigger never reach
					// the other.
					fixTime.execute(context, bundle);
				}
				fixTime =  task.getTriggerEntity("TDT02");
				if(null != fixTime) {
					Bundle bundle = new Bundle();
					bundle.putInt("TASKID", task.taskId);
					// The cyclic trigger also receives the task's loop type and loop content.
					bundle.putInt("LOOPTYPE", task.loopType);
					bundle.putString("LOOPCONTENT", task.loopContent);
					fixTime.execute(context, bundle);
				}
			}
		}
	}

}
