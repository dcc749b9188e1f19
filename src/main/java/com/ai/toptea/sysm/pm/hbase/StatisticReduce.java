/*
 * Turns the performance samples grouped under each key into one row of SYSM_RD_HOURLY_PERFORMANCE,
 * written over JDBC. setup reads moId, storeModes, fieldNames and perfKey from the job
 * configuration and prepares one insert on one connection that is kept for the whole task. reduce
 * merges a key's value arrays field by field through statistic, finishes the averages, binds the
 * row and queues it, and cleanup executes the queue. reduce uses the statement that setup created,
 * so the framework's setup, reduce, cleanup order is required.
 */
package com.ai.toptea.sysm.pm.hbase;

import com.ai.toptea.sysm.util.BeanUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class StatisticReduce extends Reducer<Text, TextArrayWritable, Text, TextArrayWritable> {
    private static Log logger = LogFactory.getLog(StatisticReduce.class);
    /**
     * Fetched once at class load from the application context and shared by every reducer instance
     * in the JVM.
     */
    private static DataSource source = (DataSource) com.ai.toptea.sysm.context.Context.getContext()
            .getAttribute("sysm-dataSource");

    private String moId = null;
    private String[] storeModes = null;
    private String[] fieldNames = null;
    private String[] perfKey = null;
    private Connection conn = null;
    private PreparedStatement ps = null;

    /**
     * fieldNames and perfKey must be read before the insert is prepared, because the SQL is built
     * from them. An SQL failure becomes an IOException that fails the task.
     */
    public void setup(Context context) throws IOException {
        moId = context.getConfiguration().get("moId");
        storeModes = context.getConfiguration().getStrings("storeModes");
        fieldNames = context.getConfiguration().getStrings("fieldNames");
        perfKey = context.getConfiguration().getStrings("perfKey");

        try {
            conn = source.getConnection();
            ps = conn.prepareStatement(getInsertSQL(fieldNames));
        } catch (SQLException e) {
            logger.error("[error]:" + e.getMessage(), e);
            throw new IOException(e);
        }
    }


    public void reduce(Text key, Iterable<TextArrayWritable> values, Context context)
            throws IOException, InterruptedException {
        // The key is split on "~", keeping an empty key. The first part is the time string. The
        // second part is bound only when perfKey is set.
        String[] timeAndKey =key.toString().split("~", -1);
        String[] temp = null;
        // temp starts as the first value array itself, because statistic returns current unchanged
        // while nothing is accumulated yet. count is sized from that first array.
        int[] count = null;
        for (TextArrayWritable array : values) {
            String[] fields = array.toStrings();

            if (count == null) {
                count = new int[fields.length];
            }

            temp = statistic(temp, fields, count);
        }
        System.out.println("count:");
        for (int i = 0; i < temp.length; i++) {
            System.out.print(count[i] + " ");
        }
        // Only mode 0 fields have counts above zero, so only they are divided. Example: values 2,
        // 4 and 6 merge twice into sum 12.0 with count 2, and 12.0 / 3 is written as 4.00.
        for (int i = 0; i < count.length; i++) {
            if (count[i] > 0) {
                // count holds the number of merges, one less than the number of values summed
                temp[i] = String.format("%.2f", (Double.valueOf(temp[i]) / (count[i] + 1)));
            }
        }

        try {
            ps.setString(1, moId);
            ps.setString(2, timeAndKey[0]);
            // For a time string shaped yyyy-MM-dd HH:mm:ss, characters 5 and 6 are the two month
            // digits, so 03 binds the integer 3.
            ps.setInt(3, Integer.valueOf(timeAndKey[0].substring(5,7)));
            // Indexes follow getInsertSQL: 1 to 3 for mo_id, time and month, 4 for the perfKey
            // column when it is present, and then the fields.
            if (perfKey != null){
                ps.setString(4, timeAndKey[1]);
            }
            for (int i = 0; i < fieldNames.length; i++) {
                if (perfKey != null) {
                    ps.setString(5 + i, temp[i]);
                }else{
                    ps.setString(4 + i, temp[i]);
                }
            }
            ps.addBatch();
        } catch (SQLException e) {
            logger.error("[error]:" + e.getMessage(), e);
            throw new IOException(e);
        }
    }
    /**
     * This is the only place the queued rows reach the database. The connection is closed whether
     * or not the batch succeeds; a failed batch fails the task.
     */
    public void cleanup(Context context) throws IOException {
        try {
            ps.executeBatch();

        } catch (SQLException e) {
            logger.error("[error]:" + e.getMessage(), e);
            throw new IOException(e);
        } finally {
            BeanUtil.closeResource(conn, ps);
        }
    }

    /**
     * The column list and the placeholder list grow together so their counts match. With no
     * perfKey and fields a and b the result is insert into
     * SYSM_RD_HOURLY_PERFORMANCE(mo_id,time,month,a,b) values(?,str_to_date(?, '%Y-%m-%d
     * %H:%i:%s'),?,?,?). A set perfKey adds perfKey[1] as one column before the fields.
     */
    protected String getInsertSQL(String[] fieldNames) {
        StringBuffer start = new StringBuffer("insert into SYSM_RD_HOURLY_PERFORMANCE(mo_id,time,month");
        StringBuffer end = new StringBuffer(") values(?,str_to_date(?, '%Y-%m-%d %H:%i:%s'),?");
        if(perfKey!=null){
            start.append(',').append(perfKey[1]);
            end.append(",?");
        }
        for (int i = 0; i < fieldNames.length; i++) {
            start.append(',').append(fieldNames[i]);
            end.append(",?");
        }

        start.append(end).append(')');
        logger.debug("insert sql:" + start.toString());

        return start.toString();
    }

    /**
     * Returns a new merged array on each call except the first, which returns current itself. Mode
     * 0 sums and counts for later averaging, 1 keeps the larger value, 2 the smaller, 3 sums
     * without counting, and 4 keeps the first non-empty string. Any other mode writes a marker
     * text.
     */
    private String[] statistic(String[] accumulated, String[] current, int[] count) {
        if (accumulated == null) {
            return current;
        }
        String[] temp = new String[accumulated.length];

        for (int i = 0; i < accumulated.length; i++) {
            try {
                // merge each field according to its store mode
                switch (Byte.valueOf(storeModes[i])) {
                    case 0:
                        temp[i] = String.valueOf(Double.valueOf(accumulated[i]) + Double.valueOf(current[i]));
                        count[i]++;
                        break;
                    case 1:
                        temp[i] = String.valueOf(
                                Math.max(Double.valueOf(accumulated[i]), Double.valueOf(current[i])));
                        break;
                    case 2:
                        temp[i] = String.valueOf(
                                Math.min(Double.valueOf(accumulated[i]), Double.valueOf(current[i])));
                        break;
                    case 3:
                        temp[i] = String.valueOf(Double.valueOf(accumulated[i]) + Double.valueOf(current[i]));
                        break;
                    case 4:
                        temp[i] = (accumulated[i].isEmpty()) ? current[i] : accumulated[i];
                        break;
                    default:
                        temp[i] = "not supported mode";
                        break;
                }
            } catch (NumberFormatException e) {
                temp[i] = (accumulated[i].isEmpty()) ? current[i] : accumulated[i];
            }
        }
        return temp;
    }
}
