package nlk.IndexServer;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

/**
 * IndexServerStats encapsulates statistics on IndexServer, such as total
 * number of file transfers, file transfer time length, query times, etc.
 * This class is invoked by functions in IndexServer, and any benchmarki/statistics
 * on IndexServer are set through this class.
 * <BR><BR>
 * To store and report individual statistics, inner class ContextStat is used.
 * Each ContextStat stores statistics on an element of the IndexServer process,
 * for example Query or Index Uploading. Statistics stored currently includes number
 * of calls to the process, Total time spent, Max time spent, Min time spent, Average
 * time spent, etc. Also, if there's an upload process, statistics on total bytes/Mbytes
 * sent, max bytes, min bytes, average, etc are covered. Also if there are more or less
 * relavent statistics functions needed, modify inner class ContextStat.
 *
 */
public class IndexServerStats implements Serializable
{
    /**
     * Milliseconds since the epoch; getUpTime and report subtract it from the current time.
     */
    long _startTime = 0L;

    /**
* Statistics on Full Index Uploading
*/
    // Currently, ContextStat is public.. could make it protected later..
    public ContextStat fullTransfer;

    /**
* Statistics on Change Index Uploading
*/
    public ContextStat changeTransfer;

    /**
* Statistics on Server Heartbeats
*/
    public ContextStat heartbeat;

    /**
* Statistics on Updating the Index Container
*/
    public ContextStat updateIndex;

    /**
* Statistics on total query (from query generation, to reporting results to the caller
*/
    public ContextStat query;

    /**
* Statistics on Query Prep (Query Generation)
*/
    public ContextStat queryPrep;

    /**
* Statistics on Query Transmission (Reporting results back to users/owner)
*/
    public ContextStat queryTransmission;

    /**
* ContextStat stores statistics on a single function of IndexServer..
* For example, the number of function calls, the amount of time spent in that
* function, total size (if the function writes a file), etc etc..
*/
    public class ContextStat implements Serializable
    {
        /**
         * Milliseconds per call.
         */
        SummaryStatistics time;
        /**
         * Megabytes per call, filled only by update(long, double).
         */
        SummaryStatistics size;
        String name;
        public ContextStat(String n)
        {
            name = n;
            time = new SummaryStatistics();
            size = new SummaryStatistics();
        }

        /**
* Returns a string that reports the relevant information of the statistics on this function.
*/
        public String report()
        {
            long num = time.getN(); // Number of calls to the function
            // With no calls recorded the section body is empty, so the outer report shows only the
            // name and a blank line.
            if (num == 0L) return "";
            StringBuffer res = new StringBuffer();
            res.append(name).append("\n");
            // parsing time in millisecond.. least time should be in form of seconds.
            // should expect wait times more than a few seconds, less than an hour.
            // For each statistics, call getTimeString(double) to make the time humanable
            res.append("Number of calls: " + num + "\n");
            res.append("     Total time: " + getTimeString(time.getSum()) + "\n");
            res.append("       Max time: " + getTimeString(time.getMax()) + "\n");
            res.append("       Min time: " + getTimeString(time.getMin()) + "\n");
            if (num > 0L) {
                res.append("       Avg time: " + getTimeString(time.getMean()) + "\n");
                res.append("    St Dev time: " + getTimeString(time.getStandardDeviation()) + "\n");
            }
            // Size lines appear only if update(long, double) was called at least once.
            if (size.getN() != 0L)
            {
                // If this input is recorded with size (Mb)..
                // might need more specifics, min, max, avg etc
                res.append("     Mb Written: " + size.getSum() + "\n");
                res.append("         Mb Max: " + size.getMax() + "\n");
                res.append("         Mb Min: " + size.getMin() + "\n");
                if (size.getN() > 0L) {
                    res.append("         Avg Mb: " + size.getMean() + "\n");
                    res.append("      St Dev Mb: " + size.getStandardDeviation() + "\n");
                }
            }

            return res.toString();
        }

        /**
* When a function is called, and if the time elapsed has to be reported,
* the statistics needs to be updated with respect to time.
*/
        public void update(long time)
        {
            this.time.addValue((double) time);
        }

        /**
* When a function is called, and a write process is involved, both the
* time elapased and amount of date written out could be recorded.
*/
        public void update(long time, double mb)
        {
            // Size is only added alongside time, so size.getN() never exceeds time.getN().
            update(time);
            size.addValue(mb);
        }
    }

    /**
* IndexServer stats creator, basically it initializes the sub ContextStat classes
* and records the current time as the starting up of server time.
*/
    public IndexServerStats()
    {
        _startTime = new Date().getTime();
        fullTransfer = new ContextStat("Full Index Upload");
        changeTransfer = new ContextStat("Change Index Upload");
        heartbeat = new ContextStat("Server Heartbeats");
        updateIndex = new ContextStat("Updating MultiSearcher Index");
        query = new ContextStat("Performing Total Query");
        queryPrep = new ContextStat("Preparing the Query");
        // These names are printed as section headers in report().
        queryTransmission = new ContextStat("Transmitting Query Results to Caller");
    }

    /**
* The time that server is first started
*/
    public long getStartTime() { return _startTime; }

    /**
* Reset the time that server is first started up
*/
    public void setStartTime(long _startTime) { this._startTime = _startTime; }

    /**
* Get the up time of the server: Current time - server start up time
*/
    public String getUpTime()
    {
        long uptime = new Date().getTime() - _startTime;
        return getTimeString(uptime);
    }

    /**
* Parse the time (in milliseconds) to readable format: minutes, seconds
*/
    private String getTimeString(double uptime)
    {
        // Input is milliseconds. For example, 125000 gives " 2 mins and 5 secs", with a leading
        // space, and 60000 gives " 1 min and 0 sec".
        String timeString = "";
        if (uptime >= 1000.0)
        {
            // Truncated to whole seconds, so 1999 ms shows as "1 sec".
            int elapsedSeconds = (int)(uptime / 1000.0);
            int elapsedMinutes = elapsedSeconds / 60;
            if (elapsedMinutes > 0)
            {
                // No hours currently
                if (elapsedMinutes > 1) {
                    timeString = " " + elapsedMinutes + " mins and ";
                }
                else {
                    timeString = " " + elapsedMinutes + " min and ";
                }
                elapsedSeconds -= (60 * elapsedMinutes);
            }
            if (elapsedSeconds > 1) {
                timeString += elapsedSeconds + " secs";
            }
            else {
                timeString += elapsedSeconds + " sec";
            }
        }
        else
        {
            // Below one second the value is shown as a fraction, with no leading space: 250 gives
            // "0.25 secs". Negative values also land here.
            timeString += (uptime / 1000.0) + " secs";
        }
        return timeString;
    }

    /**
* Returns a String that reports all sub context statistics
* Each of the sub-context report is generated by ContextStat#report()
*/
    public String report()
    {
        StringBuffer res = new StringBuffer();
        // The report starts with the uptime alone on an unlabeled line.
        long uptime = new Date().getTime() - _startTime;
        String upTimeStr = getTimeString(uptime);
        res.append(upTimeStr + "\n");

        // Array order fixes section order in the report; a ContextStat field not listed here is
        // never reported.
        ContextStat [] cs = {
                fullTransfer, changeTransfer, heartbeat, updateIndex, query, queryPrep, queryTransmission
        };
        for (int i=0; i < cs.length; i++) {
            ContextStat c = cs[i];
            res.append(c.name + "\n");
            res.append(c.report() + "\n");
        }
        return res.toString();
    }
}
