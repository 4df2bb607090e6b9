/*
 * Serves GET on /index/associations/resources. Given an association name and a server-relative
 * parent path, it fetches the parent with an in-band GET to this server, passes the parsed JSON to
 * the handler registered for that name, and returns the members the handler produces. A static
 * EnumMap, filled once when the class loads, maps AssociationNames constants to matcher instances,
 * and each request calls init and then process on the one it looks up. A 403 on the parent becomes
 * an empty collection, and any other non-200 status is passed back unchanged. Non-direct calls
 * wrap each member and strip this server's scheme, host and port from the output, while direct
 * calls return the members minus their modified field. The static helpers edit and read query
 * strings of the form "?a=1&b=2".
 */
package com.hp.tpd.resources.index.web.v1.service;

import com.google.common.base.Throwables;
import com.hp.tpd.foundation.web.util.InbandRestRequestUtil;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.HttpHeaderUtil;
import com.hp.tpd.share.ServerResource;
import com.hp.tpd.share.collections.BaseCollection;
import com.hp.tpd.share.logger.Logger;
import com.hp.tpd.share.logic.module.LogicModuleNotFoundException;
import com.hp.tpd.share.web.AssociationNames;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("/index/associations/resources")
public class ResourceAssociationsV1 extends ServerResource {
  private static final Logger logger = Logger.getLogger(ResourceAssociationsV1.class);

  /**
   * Registry from association name to the matcher that resolves it, filled by the static block
   * below and read in this class only by getResourcesByAssociation. One matcher instance serves
   * every request for its name, with init called on it before each process call, and a name with
   * no entry here gets null from get.
   */
  public static EnumMap<AssociationNames, Handler> handlers =
      new EnumMap<AssociationNames, Handler>(AssociationNames.class);

  static {
    // CPG_TO_VVOL and CPG_TO_SNAPSHOT use EasyMatcherAndOr, whose first array holds strings with "
    // OR " and " AND " tokens between them and whose second array is a virtualCopy/value pair. The
    // volume entry adds a userCpgID arm and pairs virtualCopy with "false", while the snapshot
    // entry keeps only the copyCpgID arm and pairs it with "true"; the two differ only in those
    // points.
    handlers.put(AssociationNames.CPG_TO_VVOL,
        new EasyMatcherAndOr(new String[] {
            "id",
            "userCpgID",
            " OR ",
            "id",
            "copyCpgID",
            " AND ",
            "systemWWN",
            "systemWWN"
        }, new String[] {
            "virtualCopy",
            "false"
        }));
    handlers.put(AssociationNames.CPG_TO_SNAPSHOT,
        new EasyMatcherAndOr(new String[] {
            "id",
            "copyCpgID",
            " AND ",
            "systemWWN",
            "systemWWN"
        }, new String[] {
            "virtualCopy",
            "true"
        }));
    // Each SYSTEM_TO_* entry built with EasyMatcher passes the same two strings, systemWWN and
    // systemWWN. Entries that relate a child by uid, such as FILE_PROVISIONING_GROUP_TO_VFS below,
    // pass four strings: a uid pair followed by that same systemWWN pair.
    handlers.put(AssociationNames.SYSTEM_TO_CPG, new EasyMatcher(new String[] {
        "systemWWN",
        "systemWWN"
    }));
    handlers.put(AssociationNames.SYSTEM_TO_CONTROLLERNODE, new EasyMatcher(new String[] {
        "systemWWN",
        "systemWWN"
    }));
    handlers.put(AssociationNames.SYSTEM_TO_DRIVECAGE, new EasyMatcher(new String[] {
        "systemWWN",
        "systemWWN"
    }));
    handlers.put(AssociationNames.SYSTEM_TO_DISK, new EasyMatcher(new String[] {
        "systemWWN",
        "systemWWN"
    }));
    handlers.put(AssociationNames.SYSTEM_TO_PORT, new EasyMatcher(new String[] {
        "systemWWN",
        "systemWWN"
    }));
    handlers.put(AssociationNames.SYSTEM_TO_HOST, new EasyMatcher(new String[] {
        "systemWWN",
        "systemWWN"
    }));
    handlers.put(AssociationNames.SYSTEM_TO_HOSTSET, new EasyMatcher(new String[] {
        "systemWWN",
        "systemWWN"
    }));
    handlers.put(AssociationNames.SYSTEM_TO_VVOL, new EasyMatcher(new String[] {
        "systemWWN",
        "systemWWN"
    }));
    handlers.put(AssociationNames.SYSTEM_TO_FILESHARE, new EasyMatcher(new String[] {
        "systemWWN",
        "systemWWN"
    }));
    handlers.put(AssociationNames.SYSTEM_TO_VFS, new EasyMatcher(new String[] {
        "systemWWN",
        "systemWWN"
    }));
    handlers.put(AssociationNames.SYSTEM_TO_FILESTORE, new EasyMatcher(new String[] {
        "systemWWN",
        "systemWWN"
    }));
    handlers.put(AssociationNames.SYSTEM_TO_FPG, new EasyMatcher(new String[] {
        "systemWWN",
        "systemWWN"
    }));
    handlers.put(AssociationNames.FILE_PERSONA_TO_VFS, new EasyMatcher(new String[] {
        "systemWWN",
        "systemWWN"
    }));
    handlers.put(AssociationNames.FILE_PERSONA_TO_FPG, new EasyMatcher(new String[] {
        "systemWWN",
        "systemWWN"
    }));
    handlers.put(AssociationNames.FILE_PROVISIONING_GROUP_TO_VFS,
        new EasyMatcher(new String[] {
            "uid",
            "fileStoragePoolUID",
            "systemWWN",
            "systemWWN"
        }));
    // The PathMatcher arguments in this group alternate a JSONPath expression beginning with $ and
    // a plain name. The VV and VVSET variants for file provisioning groups and for VFS differ only
    // in which uid list path they read.
    handlers.put(AssociationNames.FILE_PROVISIONING_GROUP_TO_VV,
        new PathMatcher(new String[] {
            "$.vvUids[*]",
            "uid",
            "$.systemWWN",
            "systemWWN"
        }));
    handlers.put(AssociationNames.FILE_PROVISIONING_GROUP_TO_VVSET,
        new PathMatcher(new String[] {
            "$.vvSetUids[*]",
            "uid",
            "$.systemWWN",
            "systemWWN"
        }));
    handlers.put(AssociationNames.VFS_TO_VV,
        new PathMatcher(new String[] {
            "$.vvUids[*]",
            "uid",
            "$.systemWWN",
            "systemWWN"
        }));
    handlers.put(AssociationNames.VFS_TO_VVSET,
        new PathMatcher(new String[] {
            "$.vvSetUids[*]",
            "uid",
            "$.systemWWN",
            "systemWWN"
        }));
    handlers.put(AssociationNames.VFS_TO_FILE_STORE,
        new EasyMatcher(new String[] {
            "uid",
            "virtualFileServerUID",
            "systemWWN",
            "systemWWN"
        }));
    handlers.put(AssociationNames.VFS_TO_FILE_SHARE,
        new EasyMatcher(new String[] {
            "uid",
            "vfsUID",
            "systemWWN",
            "systemWWN"
        }));
    handlers.put(AssociationNames.FILE_STORE_TO_FILE_SHARE,
        new EasyMatcher(new String[] {
            "uid",
            "fileStoreUID",
            "systemWWN",
            "systemWWN"
        }));
    handlers.put(AssociationNames.CONTROLLERNODE_TO_PORT,
        new EasyMatcher(new String[] {
            "uid",
            "nodeUID",
            "systemWWN",
            "systemWWN"
        }));
    // ListResourceUidMatcher takes a single JSONPath expression, and for these handlers
    // getResourcesByAssociation requests the parent with includeUidLists=true. Both
    // $.object.-prefixed and plain $. paths occur, depending on the parent type.
    handlers.put(AssociationNames.PORT_TO_DRIVECAGE, new ListResourceUidMatcher(
        "$.object.connectedDevices[*].uid"));
    handlers.put(AssociationNames.PORT_TO_HOST, new ListResourceUidMatcher(
        "$.object.connectedDevices[*].uid"));
    // Reads the same connectedDevices uid path as PORT_TO_DRIVECAGE, but through PathMatcher,
    // pairing it with cageUID after a systemWWN pair.
    handlers.put(AssociationNames.PORT_TO_DISK,
        new PathMatcher(new String[] {
            "$.object.systemWWN",
            "systemWWN",
            "$.object.connectedDevices[*].uid",
            "cageUID"
        }));
    handlers.put(AssociationNames.PEERPORT_TO_REMOTESYSTEM, new ListResourceUidMatcher(
        "$.object.connectedDevices[*].uid"));
    handlers.put(AssociationNames.RCFCPORT_TO_REMOTESYSTEM,
        new PathMatcher(new String[] {
            "$.object.remoteNodeWWN",
            "systemWWN"
        }));
    handlers.put(AssociationNames.RCIPPORT_TO_REMOTESYSTEM,
        new PathMatcher(new String[] {
            "$.object.remoteSystemsWWNs[*]",
            "systemWWN"
        }));
    handlers.put(AssociationNames.DRIVECAGE_TO_DISK, new EasyMatcher(new String[] {
        "uid",
        "cageUID",
        "systemWWN",
        "systemWWN"
    }));
    handlers.put(AssociationNames.VVSET_TO_VVOL_EXPORT, new ListResourceUidMatcher(
        "$.object.exportedMemberUids[*]"));
    handlers.put(AssociationNames.VVSET_TO_HOST, new ListResourceUidMatcher(
        "$.object.exportedToHostUids[*]"));
    handlers.put(AssociationNames.VVSET_TO_HOSTSET, new ListResourceUidMatcher(
        "$.object.exportedToHostSetUids[*]"));
    handlers.put(AssociationNames.HOSTSET_TO_HOST_EXPORT, new ListResourceUidMatcher(
        "$.object.exportedToMemberUids[*]"));
    handlers.put(AssociationNames.HOST_TO_HOSTSET, new ListResourceUidMatcher("$.object.setUIDs[*]"));
    // HOSTSET_TO_VVOL and HOST_TO_VVOL below pair the parent's own uid with a delimited export
    // field name, instead of reading a uid list from the parent.
    handlers.put(AssociationNames.HOSTSET_TO_VVOL,
        new PathMatcher(new String[] {
            "$.object.systemWWN",
            "systemWWN",
            "$.object.uid",
            "delimitedExportedToHostSetUids"
        }));
    handlers.put(AssociationNames.HOSTSET_TO_VV, new ListResourceUidMatcher(
        "$.object.exportedVolumeUids[*]"));
    handlers.put(AssociationNames.HOSTSET_TO_VVSET, new ListResourceUidMatcher(
        "$.object.exportedVolumeSetUids[*]"));
    handlers.put(AssociationNames.VVOL_TO_HOST, new ListResourceUidMatcher(
        "$.exportedToHostUids[*]"));
    handlers.put(AssociationNames.VVOL_TO_HOSTSET, new ListResourceUidMatcher(
        "$.exportedToHostSetUids[*]"));
    handlers.put(AssociationNames.HOST_TO_VVOL,
        new PathMatcher(new String[] {
            "$.object.systemWWN",
            "systemWWN",
            "$.object.uid",
            "delimitedExportedToHostUids"
        }));
    handlers.put(AssociationNames.HOST_TO_VV, new ListResourceUidMatcher(
        "$.object.exportedVolumeUidsFull[*]"));
    handlers.put(AssociationNames.HOST_TO_ACTIVE_VV, new ListResourceUidMatcher(
        "$.object.activeExportedVolumeUids[*]"));
    handlers.put(AssociationNames.HOST_TO_VVSET, new ListResourceUidMatcher(
        "$.object.exportedVolumeSetUidsFull[*]"));
    handlers.put(AssociationNames.VVOL_TO_VCOPY, new ListResourceUidMatcher("$.childVCopyUids[*]"));
    handlers.put(AssociationNames.VVOL_TO_PCOPY, new ListResourceUidMatcher("$.childPCopyUids[*]"));
    handlers.put(AssociationNames.VVOL_TO_VVSET, new ListResourceUidMatcher("$.setUIDs[*]"));
    handlers.put(AssociationNames.VVSET_TO_VVOL, new ListResourceUidMatcher("$.object.memberUIDs[*]"));
    handlers.put(AssociationNames.HOSTSET_TO_HOST, new ListResourceUidMatcher("$.object.memberUIDs[*]"));
    handlers.put(AssociationNames.FEDERATION_TO_FEDERATED_SYSTEMS,
        new PathMatcher(new String[] {
            "$.federatedSystems[*].systemWWN",
            "systemWWN"
        }));
    handlers.put(AssociationNames.FEDERATION_TO_MIGRATION_SOURCES,
        new PathMatcher(new String[] {
            "$.migrationSources[*].systemWWN",
            "systemWWN"
        }));
    handlers.put(AssociationNames.FEDERATION_TO_FEDRESOURCE,
        new PathMatcher(new String[] {
            "$.federatedSystems[*].systemWWN",
            "systemWWN",
            "$.migrationSources[*].systemWWN",
            "systemWWN"
        }));
    // The four FEDERATION_TO_MIGRATIONS_* entries pass identical arguments. process also receives
    // the association name as its first argument.
    handlers.put(AssociationNames.FEDERATION_TO_MIGRATIONS_RUNNING,
        new PathMatcher(new String[] {
            "uid",
            "federationUID"
        }));
    handlers.put(AssociationNames.FEDERATION_TO_MIGRATIONS_NEEDATTENTION,
        new PathMatcher(new String[] {
            "uid",
            "federationUID"
        }));
    handlers.put(AssociationNames.FEDERATION_TO_MIGRATIONS_FAILED,
        new PathMatcher(new String[] {
            "uid",
            "federationUID"
        }));
    handlers.put(AssociationNames.FEDERATION_TO_MIGRATIONS_SCHEDULED,
        new PathMatcher(new String[] {
            "uid",
            "federationUID"
        }));
    handlers.put(AssociationNames.MIGRATION_TO_VVOLS,
        new ListResourceUidMatcher("$.sourceItemUIDs[*]"));
    handlers.put(AssociationNames.MIGRATION_TO_HOSTS, new ListResourceUidMatcher("$.hostUIDs[*]"));
    handlers.put(AssociationNames.DOMAIN_TO_CPG, new EasyMatcher(new String[] {
        "name",
        "domain",
        "systemWWN",
        "systemWWN"
    }));
    // The one domain entry whose matcher takes no arguments. The other DOMAIN_TO_* entries pair
    // name with domain, followed by the systemWWN pair.
    handlers.put(AssociationNames.DOMAIN_TO_HOST, new DomainHostMatcher());
    handlers.put(AssociationNames.DOMAIN_TO_HOSTSET, new EasyMatcher(new String[] {
        "name",
        "domain",
        "systemWWN",
        "systemWWN"
    }));
    handlers.put(AssociationNames.DOMAIN_TO_VVOL, new EasyMatcher(new String[] {
        "name",
        "domain",
        "systemWWN",
        "systemWWN"
    }));
    handlers.put(AssociationNames.DOMAIN_TO_VVSET, new EasyMatcher(new String[] {
        "name",
        "domain",
        "systemWWN",
        "systemWWN"
    }));
    handlers.put(AssociationNames.AOCONFIG_TO_SCHEDULE,
        new PathMatcher(new String[] {
            "$.systemWWN",
            "systemWWN",
            "$.scheduleUIDs[*]",
            "uid"
        }));
    handlers.put(AssociationNames.AOCONFIG_TO_VOLUMES, new ListResourceUidMatcher(
        "$.aoConfigVolumeUids[*]"));
    handlers.put(AssociationNames.AOCONFIG_TO_SNAPS, new ListResourceUidMatcher(
        "$.aoConfigSnapshotUids[*]"));
    handlers.put(AssociationNames.FLASHCACHE_TO_VVSET, new ListResourceUidMatcher(
        "$.vvsetsCachedUids[*]"));
    handlers.put(AssociationNames.QOS_TO_VVOLS, new ListResourceUidMatcher(
        "$.systemTargetVolumeUids[*]"));
    handlers.put(AssociationNames.STORAGECONTAINER_TO_VIRTUALMACHINES,
        new PathMatcher(new String[] {
            "systemWWN",
            "systemWWN",
            "uid",
            "storageContainerUID"
        }));
    handlers.put(AssociationNames.VIRTUALMACHINE_TO_STORAGECONTAINERS,
        new PathMatcher(new String[] {
            "$.systemWWN",
            "systemWWN",
            "$.storageContainerUIDs[*]",
            "uid"
        }));
    handlers.put(AssociationNames.VIRTUALMACHINE_TO_SP_SNAPCPGS,
        new PathMatcher(new String[] {
            "$.systemWWN",
            "systemWWN",
            "$.storagePolicy.snapCpgUIDs[*]",
            "uid"
        }));
    handlers.put(AssociationNames.VIRTUALMACHINE_TO_SP_USERCPGS,
        new PathMatcher(new String[] {
            "$.systemWWN",
            "systemWWN",
            "$.storagePolicy.userCpgUIDs[*]",
            "uid"
        }));
    handlers.put(AssociationNames.VIRTUALMACHINE_TO_SP_RC_TARGETSTORAGECONTAINERS,
        new PathMatcher(new String[] {
            "$.systemWWN",
            "systemWWN",
            "$.storagePolicy.rcTargetStorageContainerUIDs[*]",
            "uid"
        }));
    handlers.put(AssociationNames.VIRTUALMACHINE_TO_SP_RC_TARGETCPGS,
        new PathMatcher(new String[] {
            "$.systemWWN",
            "systemWWN",
            "$.storagePolicy.rcTargetCpgUIDs[*]",
            "uid"
        }));
    handlers.put(AssociationNames.VIRTUALMACHINE_TO_SP_RC_TARGETSNAPCPGS,
        new PathMatcher(new String[] {
            "$.systemWWN",
            "systemWWN",
            "$.storagePolicy.rcTargetSnapCpgUIDs[*]",
            "uid"
        }));
    handlers.put(AssociationNames.SYSTEM_TO_AOCONFIG, new EasyMatcher(new String[] {
        "systemWWN",
        "systemWWN"
    }));
    handlers.put(AssociationNames.AOCONFIG_TO_CPG, new EasyMatcher(new String[] {
        "systemWWN",
        "uid"
    }));
    handlers.put(AssociationNames.SYSTEM_TO_VVSETS, new EasyMatcher(new String[] {
        "systemWWN",
        "systemWWN"
    }));
    handlers.put(AssociationNames.SYSTEM_TO_EXPORTEDVOLUMES, new ListResourceUidMatcher(
        "$.exportedVirtualVolumesUids[*]"));
    handlers.put(AssociationNames.SYSTEM_TO_UNEXPORTEDVOLUMES, new ListResourceUidMatcher(
        "$.unExportedVirtualVolumesUids[*]"));
    handlers.put(AssociationNames.SYSTEM_TO_RCCONFIG, new EasyMatcher(new String[] {
        "systemWWN",
        "systemWWN"
    }));
    handlers.put(AssociationNames.SYSTEM_TO_VIRTUALMACHINES, new ListResourceUidMatcher(
        "$.virtualMachinesUids[*]"));
    handlers.put(AssociationNames.SYSTEM_TO_QOS, new EasyMatcher(new String[] {
        "systemWWN",
        "systemWWN"
    }));
    handlers.put(AssociationNames.SYSTEM_TO_SNAPSHOTVOLUMES, new ListResourceUidMatcher(
        "$.virtualVolumeSnapshotsUids[*]"));
  }

  /**
   * Rewrites every &-separated segment that starts, ignoring case, with parameterName to
   * parameterName=newValue, using parameterName's own casing, and returns the result with one
   * leading '?'. Example: replace("?start=0&count=10", "count", "5") splits into ["?start=0",
   * "count=10"], strips the '?', rewrites the second segment and joins them to "?start=0&count=5".
   * The input may omit the leading '?'.
   */
  public static String replace(String wholeString, String parameterName, String newValue) {
    String[] split = wholeString.split("&");
    if (split[0].startsWith("?")) {
      split[0] = split[0].substring(1);
    }
    for (int i = 0; i < split.length; i++) {
      String s = split[i];
      if (s.toLowerCase().startsWith(parameterName.toLowerCase())) {
        split[i] = parameterName + "=" + newValue;
      }
    }
    return "?" + join(split, '&');
  }

  /**
   * Keeps only the segments that do not start, ignoring case, with parameterName, and rejoins them
   * behind '?'. Example: remove("?start=0&count=10", "start") gives "?count=10". Removing the only
   * segment returns just "?", because join of an empty array is "".
   */
  public static String remove(String wholeString, String parameterName) {
    String[] split = wholeString.split("&");
    if (split[0].startsWith("?")) {
      split[0] = split[0].substring(1);
    }
    ArrayList<String> rtn = new ArrayList<String>();
    for (String s : split) {
      if (!s.toLowerCase().startsWith(parameterName.toLowerCase())) {
        rtn.add(s);
      }
    }

    return "?" + join(rtn.toArray(new String[0]), '&');
  }

  /**
   * Example: ["a", "b"] with '&' becomes "a&b". An empty array appends nothing, so the trim below
   * is skipped and "" is returned.
   */
  public static String join(String[] split, char ch) {
    StringBuilder rtn = new StringBuilder();
    for (String s : split) {
      rtn.append(s);
      rtn.append(ch);
    }
    // Drop the trailing separator, if any was appended
    if (rtn.length() > 0) {
      rtn.deleteCharAt(rtn.length() - 1);
    }
    return rtn.toString();
  }

  /**
   * Returns the text after the first '=' in the first segment that starts, ignoring case, with
   * parameterName, or null when no segment does. Example: getParameter("?start=0&count=10",
   * "count") returns "10". A matching segment with no '=' is returned whole, since indexOf gives
   * -1 and the substring starts at 0.
   */
  public static String getParameter(String wholeString, String parameterName) {
    String[] split = wholeString.split("&");
    if (split[0].startsWith("?")) {
      split[0] = split[0].substring(1);
    }
    for (String s : split) {
      if (s.toLowerCase().startsWith(parameterName.toLowerCase())) {
        return s.substring(s.indexOf("=") + 1);
      }
    }
    return null;
  }

  public ResourceAssociationsV1() throws LogicModuleNotFoundException {
    super();
  }

  /**
   * Builds a 200 response with an empty string body through the same header helper as the main
   * endpoint's success path.
   */
  private Response makeEmptyResponse() {
    GenericEntity<String> entity = new GenericEntity<String>("") {};
    return HttpHeaderUtil.addHeadersAndBuild(Response.ok(entity));
  }

  /**
   * Resolves the association named by name for the resource at parentUri. The parent is read with
   * an in-band GET to this request's own scheme, host and port, carrying the caller's
   * Authorization token and Cookie. directCall selects how the handler's members are shaped before
   * they are returned.
   */
  @GET
  @Produces("application/json;charset=UTF-8")
  @Consumes("application/json;charset=UTF-8")
  public Response getResourcesByAssociation(
      @HeaderParam("X-API-Version") String apiVersion,
      @HeaderParam("Authorization") String sessionToken,
      @HeaderParam("Cookie") String cookie,
      @HeaderParam("Accept-Language") String acceptLanguages,
      @Context UriInfo uriInfo,
      @QueryParam("name") String name,
      @QueryParam("parentUri") String parentUri, // incoming resource path
      @QueryParam("hasRelationship") boolean hasRelationship,
      @QueryParam("directCall") boolean directCall) // indicates a direct Index API caller, expecting FQDN response
      throws BaseException {
    try {
      String requestUri = uriInfo.getRequestUri().toASCIIString();
      // parms keeps everything from the first '?' onward, including the '?', which is the form the
      // static query helpers accept. The request always carries a query string here, because name
      // is read from it.
      String parms = requestUri.substring(requestUri.indexOf("?"));

      String scheme = uriInfo.getRequestUri().getScheme();
      String hostname = uriInfo.getRequestUri().getHost();
      String url = scheme + "://" + hostname;
      int port = uriInfo.getRequestUri().getPort();
      if (port > 0) {
        url += ":" + port;
      }
      // Only a path beginning with '/' is accepted, so the URL built below targets this server's
      // own scheme, host and port. A null or empty value, or an absolute URL, is rejected.
      if (parentUri == null || !parentUri.startsWith("/")) {
        throw new BaseException("Parent resource path must be a path on this server");
      }
      url += parentUri;
      // AssociationNames.valueOf matches exactly and case-sensitively. It throws
      // IllegalArgumentException for an unknown name and NullPointerException when name is absent.
      Handler handler = handlers.get(AssociationNames.valueOf(name));
      // init must run before process on the shared handler instance, so that it holds this
      // request's scheme, host, port and cookie.
      handler.init(scheme, port, hostname, cookie);

      // IF we are returning resources that represent the leftyHand, they need to provide uids.
      if (handler instanceof ListResourceUidMatcher) {
        // Only ListResourceUidMatcher handlers cause this flag to be added to the parent request.
        url += "?includeUidLists=true";
      }
      Response parentResponse = InbandRestRequestUtil.get(url, sessionToken, cookie, null);

      // A 403 on the parent is answered with 200 and an empty collection (start 0, total 0, no
      // members), so a caller without rights to the parent sees no associated resources instead of
      // an error.
      if (parentResponse.getStatus() == 403) {
        BaseCollection collection = new BaseCollection();
        collection.setStart(0);
        collection.setMembers(new ArrayList<>());
        collection.setTotal(0);
        return super.okResponse(collection);
      }

      // Any other non-200 status is returned to the caller as the parent's own response.
      if (parentResponse.getStatus() != 200) {
        return parentResponse;
      }

      JSONObject source = InbandRestRequestUtil.parseJSONString(parentResponse);
      // The parent is tagged as an IndexResource before the handler receives it.
      source.put("type", "IndexResource");
      // The handler gets the name, the tagged parent, the raw query string with its '?', the
      // session token and the accepted languages. Its result must contain a members array, which
      // is checked next.
      JSONObject destination = handler.process(name, source, parms, sessionToken, acceptLanguages);
      
      // At this point, destination is the index resource
      if (!destination.has("members")) {
        logger.error("Response to associations query " + url + " is missing a members field");
        throw new BaseException("Response to associations query is missing a members fields");
      }
      
      JSONArray members = destination.getJSONArray("members");
      // members is detached here, rebuilt in one of the branches below, and put back under the
      // same key.
      destination.remove("members");
      JSONArray newMembers = new JSONArray();
      String result;
      if (!directCall) {
        // Return the members as indexResources.
        int count = 0;
        for (int i = 0; i < members.length(); i++) {
          JSONObject member = members.getJSONObject(i);
          JSONObject newMember = new JSONObject();
          // Each original member is nested under childResource in a new object, so the returned
          // members are wrappers rather than the raw resources.
          newMember.put("childResource", member);

          JSONObject object = source.optJSONObject("object");
          if (object != null) {
            Iterator keys = object.keys();
            while (keys.hasNext()) {
              String key = (String) keys.next();
              Object value = object.get(key);
              source.put(key, value);
            }
            source.remove("object");
          }

          newMembers.put(newMember);
        }
        destination.put("members", newMembers);

        // Add in the unfiltered number of members - this has to go OUTSIDE of the
        // members
        destination.put("unfilteredTotal", members.length());

        try {
          URL u = new URL(url);
          String selfSnippet = u.getProtocol() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
          result = destination.toString().replace(selfSnippet, "");
        } catch (MalformedURLException e) {
          // Throwables.propagate rethrows the checked MalformedURLException wrapped in a
          // RuntimeException.
          throw Throwables.propagate(e);
        }
      } else {
        // Return the raw object members.
        for (int i = 0; i < members.length(); i++) {
          JSONObject member = members.getJSONObject(i);
          // Direct callers get each member as the handler returned it, minus modified, with
          // absolute URLs left in place.
          member.remove("modified");
          newMembers.put(member);
        }
        destination.put("members", newMembers);
        result = destination.toString();
      }
      GenericEntity<String> entity = new GenericEntity<String>(result) {};
      return HttpHeaderUtil.addHeadersAndBuild(Response.ok(entity));

    } catch (JSONException e) {
      // Checked JSONException and ClassNotFoundException from the calls above are rethrown
      // unchecked through Throwables.propagate, so the throws clause lists only BaseException.
      throw Throwables.propagate(e);
    } catch (ClassNotFoundException e) {
      throw Throwables.propagate(e);
    }
  }
}
