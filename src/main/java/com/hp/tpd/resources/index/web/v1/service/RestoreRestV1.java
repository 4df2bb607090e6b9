/*
 * Exposes GET /restores/failure, registered under the service name restores. It checks the
 * caller's Authorization token and then returns a fixed string value in an OK response.
 */
package com.hp.tpd.resources.index.web.v1.service;

import com.hp.tpd.foundation.intercomm.SessionCommunicator;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ServerResource;
import com.hp.tpd.share.web.annotations.RegisterService;
import com.hp.tpd.share.web.wrappers.base.StringValue;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("/restores")
@RegisterService("restores")
public class RestoreRestV1 extends ServerResource {

  @GET
  @Produces("application/json;charset=UTF-8")
  @Path("/failure")
  public Response getFailure(@HeaderParam("Authorization") String sessionToken)
      throws BaseException {

    // Runs before the reply is built, so the fixed value is returned only if this check returns
    // normally.
    SessionCommunicator.checkSessionToken(sessionToken);

    return super.okResponse(new StringValue("im good"));
  }
}
