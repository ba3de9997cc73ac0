package au.com.dorrodor.Common.Threading;

/**
 * The CPU time a thread has used, as reported by ThreadMXBean in nanoseconds
 */
public class threadMonitorCPU
{
    private long itsCPUTime;

    public threadMonitorCPU(long theCPUTime)
    {
        itsCPUTime = theCPUTime;
    }

    /**
     * Returns the CPU time in nanoseconds
     * @return CPU time
     */
    public long getCPUTime()
    {
        return itsCPUTime;
    }

    /**
     * Returns the unit of getCPUTime and the time in seconds, e.g. "ns (1.500 s)"
     * @return CPU time description
     */
    public String getCPUTimeValue()
    {
        // Divided as a double to keep fractions: 1500000000 ns gives "ns (1.500 s)".
        return String.format("ns (%.3f s)", itsCPUTime / 1000000000D);
    }
}
