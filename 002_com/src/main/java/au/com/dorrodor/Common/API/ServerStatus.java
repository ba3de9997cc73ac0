/*
 * A snapshot of host memory, swap, CPU and storage figures that WebAPIServerStatus fills in and
 * serialises to JSON; the public fields are only read by that serialisation.
 */
package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Files.FilesystemStatus;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

/**
 * *****************************************************************************
 * Internal POJO used to expose basic server statistics to the web API *
 * *
 *****************************************************************************
 */
@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification = "Fields are accessed by JSON serialisation")
class ServerStatus {

    public long CommittedVirtualMemorySize;
    public long TotalSwapSpaceSize;
    public long FreeSwapSpaceSize;
    public long ProcessCpuTime;
    public long FreePhysicalMemorySize;
    public long TotalPhysicalMemorySize;
    /**
     * Both loads are fractions from 0.0 to 1.0, or negative when the platform cannot report them.
     */
    public double SystemCpuLoad;
    public double ProcessCpuLoad;

    /**
     * Per-filesystem entries taken from FilesystemMonitor on each request.
     */
    public List<FilesystemStatus> Storage;

}
