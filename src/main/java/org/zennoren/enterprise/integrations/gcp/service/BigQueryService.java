package org.zennoren.enterprise.integrations.gcp.service;

import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.FieldList;
import com.google.cloud.bigquery.FieldValue;
import com.google.cloud.bigquery.FieldValueList;
import com.google.cloud.bigquery.LegacySQLTypeName;
import com.google.cloud.bigquery.QueryJobConfiguration;
import com.google.cloud.bigquery.QueryParameterValue;
import com.google.cloud.bigquery.TableResult;
import com.google.inject.assistedinject.Assisted;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;

/**
 * Reads the rows of BigQuery tables of one project with its service-account credentials, for the
 * inputs that read Google's logs from BigQuery. Values go into the queries as parameters; the
 * names of the table and its time column are checked and quoted, as they cannot be parameters. Each row is
 * answered as a map of its columns: records become maps, repeated values lists, timestamps ISO-8601
 * instants in microseconds, integers longs, floats doubles; null values are left out.
 */
public class BigQueryService {
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]+");
    private static final Pattern COLUMN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");

    private final String projectId;
    private final BigQuery bigQuery;

    @Inject
    public BigQueryService(@Assisted("projectId") String projectId,
                           @Assisted("credentialsFile") String credentialsFile) throws IOException {
        this.projectId = checkName(projectId);
        try (InputStream credentials = new FileInputStream(credentialsFile)) {
            this.bigQuery = BigQueryOptions.newBuilder()
                    .setProjectId(projectId)
                    .setCredentials(ServiceAccountCredentials.fromStream(credentials))
                    .build()
                    .getService();
        }
    }

    /**
     * The rows of the table whose time column (a TIMESTAMP, or with microsColumn an INTEGER of
     * microseconds since the epoch) is after the given instant, oldest first, at most limit of them.
     */
    public List<Map<String, Object>> rowsAfter(String datasetId, String tableId, String timeColumn, boolean microsColumn,
                                               Instant after, long limit) throws InterruptedException {
        final String column = checkColumn(timeColumn);
        final long micros = ChronoUnit.MICROS.between(Instant.EPOCH, after);
        return query(String.format(Locale.US, "SELECT * FROM %s WHERE %s > @after ORDER BY %s LIMIT @limit",
                        table(datasetId, tableId), column, column),
                microsColumn ? QueryParameterValue.int64(micros) : QueryParameterValue.timestamp(micros), limit);
    }

    /**
     * The newest rows of the table by its time column, newest first, at most limit of them.
     */
    public List<Map<String, Object>> newestRows(String datasetId, String tableId, String timeColumn,
                                                long limit) throws InterruptedException {
        return query(String.format(Locale.US, "SELECT * FROM %s ORDER BY %s DESC LIMIT @limit",
                table(datasetId, tableId), checkColumn(timeColumn)), null, limit);
    }

    private List<Map<String, Object>> query(String sql, QueryParameterValue after, long limit) throws InterruptedException {
        final QueryJobConfiguration.Builder query = QueryJobConfiguration.newBuilder(sql)
                .setUseLegacySql(false)
                .addNamedParameter("limit", QueryParameterValue.int64(limit));
        if (after != null) {
            query.addNamedParameter("after", after);
        }
        final TableResult result = bigQuery.query(query.build());
        final List<Map<String, Object>> rows = new ArrayList<>();
        for (FieldValueList row : result.iterateAll()) {
            rows.add(record(result.getSchema().getFields(), row));
        }
        return rows;
    }

    private static Map<String, Object> record(FieldList fields, FieldValueList values) {
        final Map<String, Object> record = new LinkedHashMap<>();
        for (int i = 0; i < fields.size(); i++) {
            final Field field = fields.get(i);
            final FieldValue value = values.get(i);
            if (value.isNull()) {
                continue;
            }
            if (field.getMode() == Field.Mode.REPEATED) {
                final List<Object> list = new ArrayList<>();
                value.getRepeatedValue().forEach(element -> list.add(value(field, element)));
                record.put(field.getName(), list);
            } else {
                record.put(field.getName(), value(field, value));
            }
        }
        return record;
    }

    private static Object value(Field field, FieldValue value) {
        final LegacySQLTypeName type = field.getType();
        if (type.equals(LegacySQLTypeName.RECORD)) {
            return record(field.getSubFields(), value.getRecordValue());
        } else if (type.equals(LegacySQLTypeName.TIMESTAMP)) {
            return value.getTimestampInstant().toString();
        } else if (type.equals(LegacySQLTypeName.INTEGER)) {
            return value.getLongValue();
        } else if (type.equals(LegacySQLTypeName.FLOAT)) {
            return value.getDoubleValue();
        } else if (type.equals(LegacySQLTypeName.BOOLEAN)) {
            return value.getBooleanValue();
        }
        return value.getStringValue();
    }

    private String table(String datasetId, String tableId) {
        // A table name ending in * reads every table whose name begins with the rest (a wildcard table).
        final boolean wildcard = tableId != null && tableId.endsWith("*");
        return String.format(Locale.US, "`%s.%s.%s%s`", projectId, checkName(datasetId),
                checkName(wildcard ? tableId.substring(0, tableId.length() - 1) : tableId), wildcard ? "*" : "");
    }

    private static String checkName(String name) {
        if (name == null || !NAME.matcher(name).matches()) {
            throw new IllegalArgumentException(String.format(Locale.US, "Not a BigQuery project, dataset or table name: %s", name));
        }
        return name;
    }

    private static String checkColumn(String column) {
        if (!COLUMN.matcher(column).matches()) {
            throw new IllegalArgumentException(String.format(Locale.US, "Not a BigQuery column name: %s", column));
        }
        return "`" + column.replace(".", "`.`") + "`";
    }

    /**
     * Guice generates this factory: the service for a project, read with the service-account
     * credentials file at the given path.
     */
    public interface BigQueryServiceFactory {
        BigQueryService create(@Assisted("projectId") String projectId,
                               @Assisted("credentialsFile") String credentialsFile) throws IOException;
    }
}
