package cn.norlator.core.student;

import java.util.List;

/** Per-course consent: whether classroom data may go to the cloud and whether recording is authorized. */
public record CourseProcessingPolicy(String courseId, CloudPolicy cloudPolicy, List<String> trustedTaskRules,
                                     boolean recordingAuthorized, String recordingAuthorizationBasis) {
    /**
     * Copied so the trusted rules stay fixed after construction; a null list or a null rule is
     * rejected.
     */
    public CourseProcessingPolicy { trustedTaskRules = List.copyOf(trustedTaskRules); }

    public enum CloudPolicy { LOCAL_ONLY, CLOUD_ALLOWED }
}
