package org.zennoren.enterprise.integrations.gcp.api;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.enterprise.integrations.gcp.GCPTransport;
import org.zennoren.enterprise.integrations.gcp.service.BigQueryService;

/**
 * REST calls of the GCP input's setup: with the settings the user entered, read the newest log
 * entries of the table, so the user sees the settings work before saving the input, or the error
 * that they give.
 */
@Path("/gcp")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class GCPResource {
    private static final Logger LOG = LoggerFactory.getLogger(GCPResource.class);
    static final int NEWEST_ROWS = 10;

    private final BigQueryService.BigQueryServiceFactory bigQueryServiceFactory;
    private final String timeColumn;

    @Inject
    public GCPResource(BigQueryService.BigQueryServiceFactory bigQueryServiceFactory) {
        this(bigQueryServiceFactory, GCPTransport.TIME_COLUMN);
    }

    /**
     * The same check for the setup of an input reading another table, ordered by its time column.
     * A subclass names its own path; the method and its answers are these.
     */
    protected GCPResource(BigQueryService.BigQueryServiceFactory bigQueryServiceFactory, String timeColumn) {
        this.bigQueryServiceFactory = bigQueryServiceFactory;
        this.timeColumn = timeColumn;
    }

    /**
     * Answers {"rows": [...]}, the table's newest entries, newest first; or 400 with {"error": ...}.
     */
    @POST
    @Path("/newest")
    public Response newestRows(GCPRequest request) {
        final BigQueryService service;
        try {
            service = bigQueryServiceFactory.create(request.projectId(), request.credentialsFile());
        } catch (IOException | RuntimeException e) {
            return error(String.format(Locale.US, "Cannot create a BigQuery client: %s", e.getMessage()));
        }
        try {
            return Response.ok(Map.of("rows", service.newestRows(request.dataset(), request.table(),
                    timeColumn, NEWEST_ROWS))).build();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return error("Interrupted while reading the table");
        } catch (RuntimeException e) {
            return error(String.format(Locale.US, "Cannot read the table: %s", e.getMessage()));
        }
    }

    private static Response error(String message) {
        LOG.info("Log table setup check failed: {}", message);
        return Response.status(Response.Status.BAD_REQUEST).entity(Map.of("error", message)).build();
    }
}
