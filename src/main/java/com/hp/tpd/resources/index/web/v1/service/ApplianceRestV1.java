/*
 * Exposes two GET endpoints under appliance, eula/status and firmware/notification, that read no
 * request input and each return the shared OK response built by ServerResource.
 */
package com.hp.tpd.resources.index.web.v1.service;

import com.hp.tpd.share.ServerResource;
import com.hp.tpd.share.web.annotations.RegisterService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("appliance")
@RegisterService("appliance")
public class ApplianceRestV1 extends ServerResource {
	
	/**
	 * Get EULA status.
	 */
	@GET
	@Produces("application/json;charset=UTF-8")
    @Path("/eula/status")
	public Response getEulaStatus() {
		// No status is computed here; the response body is whatever okResponse builds.
		return super.okResponse();
	}
	
	/**
	 * Get firmware notification status.
	 */
	@GET
	@Produces("application/json;charset=UTF-8")
    @Path("/firmware/notification")
	public Response getFirmwareNotification() {
		return super.okResponse();
	}
	
}
