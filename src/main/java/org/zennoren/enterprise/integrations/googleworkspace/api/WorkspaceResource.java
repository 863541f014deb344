package org.zennoren.enterprise.integrations.googleworkspace.api;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.zennoren.enterprise.integrations.gcp.api.GCPResource;
import org.zennoren.enterprise.integrations.gcp.service.BigQueryService;
import org.zennoren.enterprise.integrations.googleworkspace.WorkspaceTransport;

/**
 * REST calls of the Google Workspace input's setup: POST /workspace/newest with the input's
 * settings answers the newest events of its table or the error, as GCPResource does.
 */
@Path("/workspace")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class WorkspaceResource extends GCPResource {
    @Inject
    public WorkspaceResource(BigQueryService.BigQueryServiceFactory bigQueryServiceFactory) {
        super(bigQueryServiceFactory, WorkspaceTransport.TIME_COLUMN);
    }
}
