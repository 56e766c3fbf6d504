package cn.norlator.core.student;

/** Whether cloud work runs during the class or only on the finished recording. */
public enum CloudProcessingTiming { REALTIME_ASSIST, POST_CLASS_BATCH }
