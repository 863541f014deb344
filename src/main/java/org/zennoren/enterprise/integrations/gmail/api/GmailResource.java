package org.zennoren.enterprise.integrations.gmail.api;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.zennoren.enterprise.integrations.gcp.api.GCPResource;
import org.zennoren.enterprise.integrations.gcp.service.BigQueryService;
import org.zennoren.enterprise.integrations.gmail.GmailTransport;

/**
 * REST calls of the Gmail input's setup: POST /gmail/newest with the input's settings answers the
 * newest events of its tables or the error, as GCPResource does.
 */
@Path("/gmail")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class GmailResource extends GCPResource {
    @Inject
    public GmailResource(BigQueryService.BigQueryServiceFactory bigQueryServiceFactory) {
        super(bigQueryServiceFactory, GmailTransport.TIME_COLUMN);
    }
}
