package cn.norlator.student;

/** Cloud transcription of lecture content must be explicitly accepted before upload. */
final class ClassroomCloudConsentRequiredException extends IllegalStateException {
    /**
     * The message asks for consent before lecture audio and related content are sent to the cloud.
     */
    ClassroomCloudConsentRequiredException() {
        super("课堂录音和相关内容需要发送至云端进行转录和AI处理。请先同意后再开始。");
    }
}
