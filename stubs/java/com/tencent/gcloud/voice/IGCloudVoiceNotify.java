/* Stand-in for the voice SDK (com.tencent.gcloud.voice): engine callbacks, delivered from GCloudVoiceEngine.Poll(). */
package com.tencent.gcloud.voice;

public interface IGCloudVoiceNotify {
    /** code 1 = joined. */
    void OnJoinRoom(int code, String roomName, int memberID);

    void OnStatusUpdate(int status, String roomName, int memberID);

    void OnQuitRoom(int code, String roomName);

    void OnMemberVoice(int[] members, int count);

    void OnUploadFile(int code, String filePath, String fileID);

    void OnApplyMessageKey(int code);

    void OnDownloadFile(int code, String filePath, String fileID);

    void OnPlayRecordedFile(int code, String filePath);

    void OnSpeechToText(int code, String fileID, String result);

    void OnStreamSpeechToText(int code, int error, String result);

    void OnRecording(char[] data, int length);
}
