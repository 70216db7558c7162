/*
 * Lists each state a download can report, with a short numeric code, an optional marker string and
 * an optional description. Codes are not unique: JobSucDone, JobQueueClear, Success, Cancel and
 * several notices all use 0, and JobFailDone, LinkError and the DNS and certificate states share
 * 1, so a code alone cannot identify a constant. The marker groups states under one notice, such
 * as the five job-end states that share the end marker.
 */
package com.dev.downloader.constant;

public enum  ErrorState {

    /*
     通知系
     */
    JobSucDone(0, "__DOWNLOAD_END__", "successfully finished"),
    JobFailDone(1, "__DOWNLOAD_END__", "finished with failure"),
    JobCancel(12, "__DOWNLOAD_END__", "download cancel"),
    JobFailDoneForStorage(5, "__DOWNLOAD_END__", "failure for invalid storage"),
    JobFailDoneForNetwork(15, "__DOWNLOAD_END__", "failure for network exception"),
    JobQueueClear(0, "__DOWNLOAD_QUEUE_CLEAR__", "download queue cleared"),
    JobStart(-1, "__DOWNLOAD_START__", "download start"),

    /*
     单项任务
     */
    Success(0, null, "download suc"),
    LinkError(1, null, "link error"),
    SizeError(2, null, "size error"),
    HashError(3, null, "md5 or hash error"),
    WriteFileError(4, null, "write file error"),
    SpaceNotEnough(5, null, "storage not enough"),
    InternalMemoryNotEnough(9, null, "internal memory not enough"),
    SingleFileTooLargeForInternalMemory(9, null, "file too large for memory"),
    UnknownError(11, null, "unknown error"),
    Cancel(0, "__DOWNLOAD_CANCEL__", "download cancel"),
    /*
         异常系
         */
    AppendCancel(0, "__DOWNLOAD_CANCEL__", "append mode download cancel"),
    AppendCancelForNetwork(0, "__DOWNLOAD_CANCEL__", "append mode download cancel for network exception"),
    Cancel_But_No_Downloading(1001, "__DOWNLOAD_CANCEL__", "no downloading jobs"),
    Cancel_But_No_Waiting(1002, "__DOWNLOAD_QUEUE_CLEAR__", "no queuing jobs"),
    Stop_But_No_Appending(1003, "__DOWNLOAD_APPEND_ERROR__", "no appending job"),
    Append_But_No_Appending(1004, "__DOWNLOAD_APPEND_ERROR__", "no appending job"),
    Append_But_Has_Appending(1005, "__DOWNLOAD_APPEND_ERROR__", "already has appending job"),
    Append_But_Has_Downloading(1006, "__DOWNLOAD_APPEND_ERROR__", "already has download job"),

    /*
         非法参数
        */
    ReadContentTimeout(1, null, "read timeout"),
    InvalidParams(14, "__DOWNLOAD_PARAMS_ERROR__", "invalid download param"),
    CfgFileDownloadFailed(0,"__DOWNLOAD_CONFIG_ERROR__", "get config file error"),
    InvalidDomain(1,"__DOWNLOAD_DNS_RESOLVE_FAIL__", "invalid domain or dns fail"),
    DnsTimeout(1, null,"dns timeout"),
    CertificateError(1, null, "certificate error"),
    DownloadRetry(0, "__DOWNLOAD_RETRY__", "download retry"),
    InternalMemoryNotEnoughForJob(14, "__DOWNLOAD_PARAMS_ERROR__", "memory limit exceed"),


    /*
周知系
 */
    NetworkLost(0, "__DOWNLOAD_NETWORK_LOST__", "network lost or link reset"),
    SpaceNotEnoughForJob(0, "__DOWNLOAD_STORAGE_ERROR__", "storage not enough"),
    LocalCheck(0, "__DOWNLOAD_LOCAL_CHECK__", "checking local files"),
    JobRequestStart(0, "__DOWNLOAD_REQUEST_START__", "download request start"),
    /**
     * Ready and the three states after it carry neither a marker nor a description, so readers of
     * fn or desc must allow null.
     */
    Ready(-99, null, null),
    WriteRetry(-100, null, null),
    MultiRangeError(-101, null, null),
    InTheMiddle(10, null, null);

    /**
     * These fields are public and not final, so any holder can change a constant's values for the
     * whole process.
     */
    public short code;
    public String fn;
    public String desc;
    ErrorState(int code, String fn, String desc) {
        // The int is narrowed to short; every listed code, from -101 up to 1006, fits without
        // loss.
        this.code = (short)code;
        this.fn = fn;
        this.desc = desc;
    }
}
