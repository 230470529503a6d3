/*
 * Two independent helpers keyed by an integer id. One is a cooldown that lets an id fire at most
 * once per triggerGap milliseconds. The other is a counter that marks an id active while pushes
 * outnumber pulls.
 */
package com.syrerel.thirdParty;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TriggerHelper {

    /**
     * Minimum gap in milliseconds between two accepted triggers of the same id.
     */
    private Integer triggerGap = 1000;

    private Map<Integer,Long> triggerIdMap = new HashMap<>();
    private  Map<Integer, Integer>  triggerIdCount = new  HashMap<Integer, Integer>();

    public boolean CanTrigger(Integer triggerId)
    {
        boolean isCan = false;
        // The first call for an id always succeeds and records the time. Example: accepted at 5000
        // ms, a call at 5600 gets 600 < 1000 and is refused without updating the time; one at 6000
        // is accepted and becomes the new reference.
        if(!triggerIdMap.containsKey(triggerId)){
            isCan = true;
            Date date = new Date();
            Long currTime = date.getTime();
            triggerIdMap.put(triggerId,currTime);
        }
        else {
            // 到时间了才能触发
            Long lastTime = triggerIdMap.get(triggerId);

            Date date = new Date();
            Long currTime = date.getTime();

            long delTime = currTime -lastTime;
            if(delTime >= triggerGap){
                isCan = true;
                triggerIdMap.put(triggerId,currTime);
            }
            else {
                isCan = false;
            }
        }
        return  isCan;
    }

   // 检测triggerId 当前是不是被触发的状态
    public boolean CanBytrigeer(Integer triggerId){
        boolean isCan = false;
        // True only while the id's count is above zero; unknown ids give false.
        if(triggerIdCount.containsKey(triggerId)){
            Integer count = triggerIdCount.get(triggerId);
            return  count > 0;
        }
        return isCan;
    }

    // 把triggerId 推到堆栈里
    public void pushTriggerId(Integer triggerId){
        if(!triggerIdCount.containsKey(triggerId))
        {
            triggerIdCount.put(triggerId,0);
        }

        Integer count = triggerIdCount.get(triggerId);
        count ++;
        triggerIdCount.put(triggerId,count);
    }
    // 把triggerId 从堆栈里移出
    public void pullTriggerId(Integer triggerId) {
        if(triggerIdCount.containsKey(triggerId)){
            Integer count = triggerIdCount.get(triggerId);
            count--;
            // The count is clamped at zero, so extra pulls cannot cancel out later pushes; pulling
            // an unknown id does nothing.
            if(count<0){
                count = 0;
            }
            triggerIdCount.put(triggerId,count);
        }
    }
}
