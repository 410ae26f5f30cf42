package eu.drasafen.collaborative.framework.com.rest.impl;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.ClientResponse.Status;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.WebResource.Builder;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataMultiPart;

import eu.drasafen.collaborative.framework.common.core.exceptions.RepositoryConnectionException;
import eu.drasafen.collaborative.framework.common.core.service.ICollaborativeFrameworkService;
import eu.drasafen.galaxy.process.ui.core.model.JaxbListWrapper;
import eu.drasafen.galaxy.process.ui.core.model.ProcessDTO;

import eu.drasafen.collaborative.framework.common.core.utils.Serializer;
import eu.drasafen.collaborative.framework.com.rest.utils.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Implementation of the {@link ICollaborativeFrameworkService} interface using the REST services of the galaxy-server.
 */
public class ServiceImpl implements ICollaborativeFrameworkService {

    /**
     * Temporary Files to clean
     */
    private static List<File> tmpFiles = Collections.synchronizedList(new ArrayList<File>());

    /**
     * Logger
     */
    private static Logger logger = Logger.getLogger(ServiceImpl.class);

    /**
     * Address of the REST server
     */
    private static String serverUrl = null;

    // Jersey REST object to interract with a REST server (query, POST, GET, etc.)
    private Client client;

    /**
     * Constructor of the class. Initialize the REST Client.
     */
    public ServiceImpl() {
        // Build a default client configuration
        ClientConfig cc = new DefaultClientConfig();
        // Redirections allowed
        cc.getProperties().put(ClientConfig.PROPERTY_FOLLOW_REDIRECTS, true);
        // Create the REST client object
        client = Client.create(cc);
        logger.info("Service REST instantiated ...");
    }

    /* (non-Javadoc)
     * @see eu.drasafen.collaborative.framework.common.core.service.ICollaborativeFrameworkService#initializeProject(java.lang.String, java.lang.String)
     */
    public Long initializeProject(String userIdentifier, String projectName) throws RepositoryConnectionException {
        Long result = null;

        try {

            // Without a server address no request is sent and null is returned; the caller cannot
            // tell this apart from a non-200 answer.
            if (checkServerUrl()) {
                // Create the HTTP query
                WebResource resource = client.resource(serverUrl).path("init");

                MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
                queryParams.add(Constants.USER_ID_KEY, userIdentifier);
                queryParams.add(Constants.PROJECT_NAME_KEY, projectName);

                // The server answers in plain text with the new project identifier.
                Builder builder = resource.queryParams(queryParams).accept(MediaType.TEXT_PLAIN);

                ClientResponse response = builder.type(MediaType.MULTIPART_FORM_DATA).post(ClientResponse.class);

                // Check if the response status is 200 (OK)
                if (response.getStatus() == Status.OK.getStatusCode()) {
                    this.log(response);
                    // Reads the server response and return it as a Java Object
                    result = Long.decode(response.getEntity(String.class));
                }
            } else {
                logger.error("Invalid Server Address");
            }

            return result;
        } catch (ClientHandlerException che) {
            // Only transport failures become RepositoryConnectionException; an HTTP error status
            // just leaves the result null.
            throw new RepositoryConnectionException(che.getMessage(), che);
        }

    }

    /**
     * Log information about the Server's response
     */
    private void log(ClientResponse response) {
        int status = response.getStatus();
        Status st = response.getClientResponseStatus();

        // st is null for a status code the client does not know
        logger.debug("Status = " + st + ", " + status);
        logger.debug("Length = " + response.getLength());

        MultivaluedMap<String, String> map = response.getHeaders();

        logger.debug("Header = " + map.toString());

        logger.debug("Properties = " + response.getProperties().toString());
    }

    /* (non-Javadoc)
     * @see eu.drasafen.collaborative.framework.common.core.service.ICollaborativeFrameworkService#commitGranule(java.lang.Long, java.lang.String, java.lang.String, java.io.InputStream)
     */
    public InputStream commitGranule(Long projectUID, String granuleName, String userIdentifier, InputStream projectArchive) throws RepositoryConnectionException {

        InputStream result = null;

        try {

            if (this.checkServerUrl()) {
                // Create the HTTP query
                WebResource resource = client.resource(serverUrl).path(String.valueOf(projectUID)).path("commit");
                Builder builder = resource.accept(MediaType.TEXT_PLAIN, MediaType.TEXT_XML, MediaType.TEXT_HTML, MediaType.APPLICATION_XML,
                        MediaType.APPLICATION_OCTET_STREAM);

                FormDataMultiPart part = new FormDataMultiPart();
                part.field(Constants.GRANULE_NAME, granuleName);
                part.field(Constants.USER_ID_KEY, userIdentifier);
                // The archive stream is sent as the multipart part named "file".
                part.bodyPart(new FormDataBodyPart(Constants.FILE_KEY, projectArchive, MediaType.APPLICATION_OCTET_STREAM_TYPE));

                ClientResponse response = builder.type(MediaType.MULTIPART_FORM_DATA_TYPE).post(ClientResponse.class, part);

                this.log(response);
                // Check if the response status is 200 (OK): an error page is no session archive
                if (response.getStatus() == Status.OK.getStatusCode()) {
                    result = this.rebuildInputStreamObject(response.getEntityInputStream());
                }
            } else {
                logger.error("Invalid Server Address");
            }

            return result;
        } catch (ClientHandlerException che) {
            throw new RepositoryConnectionException(che.getMessage(), che);
        }
    }


    /* (non-Javadoc)
     * @see eu.drasafen.collaborative.framework.common.core.service.ICollaborativeFrameworkService#refreshGranule(java.lang.Long, java.lang.String, java.lang.Long, java.lang.Boolean)
     */
    public InputStream refreshGranule(Long projectUID, String granuleName, Long processVersion, Boolean forceRefresh) throws RepositoryConnectionException {
        InputStream result = null;

        try {

            if (checkServerUrl()) {
                // Create the HTTP query
                WebResource resource = client.resource(serverUrl).path(String.valueOf(projectUID)).path("refresh");

                MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
                queryParams.add(Constants.GRANULE_NAME, granuleName);
                queryParams.add(Constants.VERSION_KEY, String.valueOf(processVersion));
                queryParams.add(Constants.FORCE_REFRESH, String.valueOf(forceRefresh));

                Builder builder = resource.queryParams(queryParams).accept(MediaType.APPLICATION_XML, MediaType.APPLICATION_OCTET_STREAM);

                // Logs the URI of the resource without the query parameters, which are only added
                // on the builder.
                logger.debug(resource.getURI());

                ClientResponse response = builder.get(ClientResponse.class);

                this.log(response);

                // Check if the response status is 200 (OK)
                if (response.getStatus() == ClientResponse.Status.OK.getStatusCode()) {
                    // Reads the server response and return it as a Java Object
                    result = this.rebuildInputStreamObject(response.getEntityInputStream());
                }
            } else {
                logger.error("Invalid Server Address");
            }

            return result;
        } catch (ClientHandlerException che) {
            throw new RepositoryConnectionException(che.getMessage(), che);
        }
    }

    /* (non-Javadoc)
     * @see eu.drasafen.collaborative.framework.common.core.service.ICollaborativeFrameworkService#lockGranule(java.lang.Long, java.lang.String, java.lang.String)
     */
    public InputStream lockGranule(Long projectUID, String granuleName, String userId) throws RepositoryConnectionException {

        InputStream result = null;

        try {

            if (this.checkServerUrl()) {
                // Create the HTTP query
                WebResource resource = client.resource(serverUrl).path(String.valueOf(projectUID)).path("lock");
                MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
                queryParams.add(Constants.GRANULE_NAME, granuleName);
                queryParams.add(Constants.USER_ID_KEY, userId);

                Builder builder = resource.queryParams(queryParams).accept(MediaType.APPLICATION_XML, MediaType.APPLICATION_OCTET_STREAM);

                ClientResponse response = builder.type(MediaType.MULTIPART_FORM_DATA).post(ClientResponse.class);

                // Check if the response status is 200 (OK)
                if (response.getStatus() == ClientResponse.Status.OK.getStatusCode()) {
                    this.log(response);
                    // Reads the server response and return it as a Java Object
                    result = this.rebuildInputStreamObject(response.getEntityInputStream());
                }
            } else {
                logger.error("Invalid Server Address");
            }

            return result;
        } catch (ClientHandlerException che) {
            throw new RepositoryConnectionException(che.getMessage(), che);
        }
    }

    /* (non-Javadoc)
     * @see eu.drasafen.collaborative.framework.common.core.service.ICollaborativeFrameworkService#unlockGranule(java.lang.Long, java.lang.String, java.lang.String)
     */
    public InputStream unlockGranule(Long projectUID, String granuleName, String userId) throws RepositoryConnectionException {
        InputStream result = null;

        try {

            if (this.checkServerUrl()) {
                // Create the HTTP query builder object
                WebResource resource = client.resource(serverUrl).path(String.valueOf(projectUID)).path("unlock");

                MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
                queryParams.add(Constants.GRANULE_NAME, granuleName);
                queryParams.add(Constants.USER_ID_KEY, userId);

                Builder builder = resource.queryParams(queryParams).accept(MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.TEXT_PLAIN);

                ClientResponse response = builder.type(MediaType.MULTIPART_FORM_DATA).post(ClientResponse.class);

                // Check if the response status is 200 (OK)
                if (response.getStatus() == ClientResponse.Status.OK.getStatusCode()) {
                    // Reads the server response and return it as a Java Object
                    result = this.rebuildInputStreamObject(response.getEntityInputStream());
                }
            } else {
                logger.error("Invalid Server Address");
            }

            return result;
        } catch (ClientHandlerException che) {
            throw new RepositoryConnectionException(che.getMessage(), che);
        }
    }

    /* (non-Javadoc)
     * @see eu.drasafen.collaborative.framework.common.core.service.ICollaborativeFrameworkService#addResources(java.lang.Long, java.lang.String, java.io.InputStream)
     */
    public InputStream addResources(Long projectUID, String granuleName, InputStream resources) throws RepositoryConnectionException {
        InputStream result = null;

        try {

            if (this.checkServerUrl()) {

                // Create the HTTP query builder object
                WebResource resource = client.resource(serverUrl).path(String.valueOf(projectUID)).path("addResources");
                Builder builder = resource.accept(MediaType.TEXT_PLAIN, MediaType.TEXT_XML, MediaType.TEXT_HTML, MediaType.APPLICATION_XML,
                        MediaType.APPLICATION_OCTET_STREAM);

                FormDataMultiPart part = new FormDataMultiPart();
                part.field(Constants.GRANULE_NAME, granuleName);
                part.bodyPart(new FormDataBodyPart(Constants.FILE_KEY, resources, MediaType.APPLICATION_OCTET_STREAM_TYPE));

                ClientResponse response = builder.type(MediaType.MULTIPART_FORM_DATA_TYPE).post(ClientResponse.class, part);

                // Check if the response status is 200 (OK)
                if (response.getStatus() == ClientResponse.Status.OK.getStatusCode()) {
                    this.log(response);
                    // Reads the server response and return it as a Java Object
                    result = this.rebuildInputStreamObject(response.getEntityInputStream());
                }
            } else {
                logger.error("Invalid Server Address");
            }

            return result;
        } catch (ClientHandlerException che) {
            throw new RepositoryConnectionException(che.getMessage(), che);
        }
    }

    /*
     * (non-Javadoc)
     * @see eu.drasafen.collaborative.framework.common.core.service.ICollaborativeFrameworkService#removeResource(java.lang.Long, java.lang.String, java.lang.String, java.lang.String)
     */
    public InputStream removeResource(Long projectUID, String userIdentifier, String resourcePath, String resourceName) throws RepositoryConnectionException {
        InputStream result = null;

        try {

            if (this.checkServerUrl()) {

                // Create the HTTP query builder object
                WebResource resource = client.resource(serverUrl).path(String.valueOf(projectUID)).path("remove");

                MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
                queryParams.add(Constants.USER_ID_KEY, userIdentifier);
                queryParams.add(Constants.FILE_PATH_KEY, resourcePath);
                queryParams.add(Constants.FILE_NAME_KEY, resourceName);

                Builder builder = resource.queryParams(queryParams).accept(MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.TEXT_PLAIN);

                ClientResponse response = builder.type(MediaType.MULTIPART_FORM_DATA).post(ClientResponse.class);

                // Check if the response status is 200 (OK)
                if (response.getStatus() == ClientResponse.Status.OK.getStatusCode()) {
                    // Reads the server response and return it as a Java Object
                    result = this.rebuildInputStreamObject(response.getEntityInputStream());
                }
            } else {
                logger.error("Invalid Server Address");
            }

            return result;
        } catch (ClientHandlerException che) {
            throw new RepositoryConnectionException(che.getMessage(), che);
        }
    }

    /* (non-Javadoc)
     * @see eu.drasafen.collaborative.framework.common.core.service.ICollaborativeFrameworkService#getSessionFile(java.lang.Long)
     */
    public InputStream getSessionFile(Long projectUID) throws RepositoryConnectionException {
        InputStream result = null;

        try {

            if (this.checkServerUrl()) {
                // Create the HTTP query builder object
                WebResource resource = client.resource(serverUrl).path(String.valueOf(projectUID)).path("session");
                Builder builder = resource.accept(MediaType.APPLICATION_XML, MediaType.APPLICATION_OCTET_STREAM);

                ClientResponse response = builder.type(MediaType.MULTIPART_FORM_DATA).post(ClientResponse.class);

                // Check if the response status is 200 (OK)
                if (response.getStatus() == ClientResponse.Status.OK.getStatusCode()) {
                    this.log(response);
                    // Reads the server response and return it as a Java Object
                    result = response.getEntityInputStream();
                }
            } else {
                logger.error("Invalid Server Address");
            }

            return result;
        } catch (ClientHandlerException che) {
            throw new RepositoryConnectionException(che.getMessage(), che);
        }
    }

    /* (non-Javadoc)
     * @see eu.drasafen.collaborative.framework.common.core.service.ICollaborativeFrameworkService#getFullProject(java.lang.Long)
     */
    public InputStream getFullProject(Long projectUID) throws RepositoryConnectionException {
        InputStream result = null;

        try {

            if (this.checkServerUrl()) {
                // Create the HTTP query builder object
                WebResource resource = client.resource(serverUrl).path(String.valueOf(projectUID)).path("zip");

                logger.debug(resource.getURI());

                Builder builder = resource.accept(MediaType.APPLICATION_XML, MediaType.APPLICATION_OCTET_STREAM);

                ClientResponse response = builder.get(ClientResponse.class);

                // Log information about the response returned by the server
                this.log(response);

                // Check if the response status is 200 (OK): an error page is no project archive
                if (response.getStatus() == ClientResponse.Status.OK.getStatusCode()) {
                    // Reads the server response and return it as a Java Object
                    result = this.rebuildInputStreamObject(response.getEntityInputStream());
                }

            } else {
                logger.error("Invalid Server Address");
            }

            return result;
        } catch (ClientHandlerException che) {
            throw new RepositoryConnectionException(che.getMessage(), che);
        }
    }

    /* (non-Javadoc)
     * @see eu.drasafen.collaborative.framework.common.core.service.ICollaborativeFrameworkService#getAllProjects()
     */
    public Map<String,String> getAllProjects() throws RepositoryConnectionException, JAXBException {

        Map<String, String> map = null;
        try {

            logger.info("Get All projects");

            if (this.checkServerUrl()) {

                // Create the HTTP query builder object
                WebResource resource = client.resource(serverUrl);

                Builder builder = resource.accept(MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.TEXT_PLAIN);

                ClientResponse response = builder.get(ClientResponse.class);

                // Check if the response status is 200 (OK)
                if (response.getStatus() == ClientResponse.Status.OK.getStatusCode()) {
                    // Reads the server response and return it as a Java Object
                    String textEntity = response.getEntity(String.class);

                    // The map is created only on a 200 answer; otherwise null is returned, and an
                    // empty list gives an empty map.
                    map = new HashMap<String, String>();

                    // Using a wrapper object to decode XML elements
                    // Parse errors surface as the declared JAXBException; they are not turned into
                    // RepositoryConnectionException.
                    JaxbListWrapper<ProcessDTO> parsed = (JaxbListWrapper<ProcessDTO>) Serializer.deserialize(JaxbListWrapper.class, textEntity);

                    if (parsed.getList() != null) {
                        for (ProcessDTO process : parsed.getList()) {
                            logger.info("Process: [ " + process.getId() + " - " + process.getName() + " ]");
                            // map the process ID to the process Name
                            map.put(String.valueOf(process.getId()), process.getName());
                        }
                    }
                }
            } else {
                logger.error("Invalid Server Address");
            }


            return map;

        } catch (ClientHandlerException che) {
            throw new RepositoryConnectionException(che.getMessage(), che);
        }
    }

    /* (non-Javadoc)
     * @see eu.drasafen.collaborative.framework.common.core.service.ICollaborativeFrameworkService#getAllProjectsByUser(java.lang.String)
     */
    public Map<String, String> getAllProjectsByUser(String userId) throws RepositoryConnectionException, JAXBException {
        Map<String, String> map = null;

        try {

            logger.info("Get All process for user: " + userId);

            if (this.checkServerUrl()) {

                // Create the HTTP query builder object
                WebResource resource = client.resource(serverUrl);

                MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
                queryParams.add(Constants.USER_ID_KEY, userId);

                Builder builder = resource.queryParams(queryParams).accept(MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.TEXT_PLAIN);

                ClientResponse response = builder.get(ClientResponse.class);

                // Check if the response status is 200 (OK)
                if (response.getStatus() == ClientResponse.Status.OK.getStatusCode()) {
                    // Reads the server response and return it as a Java Object
                    String textEntity = response.getEntity(String.class);

                    map = new HashMap<String, String>();

                    // Using a wrapper object to decode XML elements
                    JaxbListWrapper<ProcessDTO> parsed = (JaxbListWrapper<ProcessDTO>) Serializer.deserialize(JaxbListWrapper.class, textEntity);

                    if (parsed.getList() != null) {
                        for (ProcessDTO process : parsed.getList()) {
                            logger.info("Process: [ " + process.getId() + " - " + process.getName() + " ]");
                            // map the process ID to the process Name
                            map.put(String.valueOf(process.getId()), process.getName());
                        }
                    }
                }
            } else {
                logger.error("Invalid Server Address");
            }


            return map;

        } catch (ClientHandlerException che) {
            throw new RepositoryConnectionException(che.getMessage(), che);
        }


    }

    /**
     * Static, so the one address is shared by every ServiceImpl instance; it is set by the bundle
     * activator on start.
     */
    public static void setServerUrl(String serverUrl) {
        ServiceImpl.serverUrl = serverUrl;
    }

    private boolean checkServerUrl() {
        logger.info("Server Address: " + serverUrl);

        // Only null is rejected; the empty string the activator passes on a bad URL gets through
        // this check.
        if (serverUrl == null) {
            logger.error("Server URL not filled");
            return false;
        }

        return true;
    }

    /**
     * This method is used to create a copy of existing InputStream
     * @param is
     * @return a copy of the initial {@link InputStream}
     */
    private InputStream rebuildInputStreamObject(InputStream is) throws RepositoryConnectionException {
        try {
            // The content is read whole before testing it, since available() reports 0 when the
            // data has not arrived yet; an empty answer gives null.
            if (is != null) {
                // Create a temporary file
                File file = File.createTempFile("PMTool-" + System.currentTimeMillis(), ".tmp");

                // The file is registered before copying so cleanFiles() removes it even when the
                // copy fails.
                tmpFiles.add(file);

                // Copy the content to the temporary File object
                try (FileOutputStream out = new FileOutputStream(file)) {
                    IOUtils.copy(is, out);
                }
                // The returned stream keeps the file open; on some platforms delete in
                // cleanFiles() fails until the caller closes it.
                return file.length() > 0 ? new FileInputStream(file) : null;
            } else {
                return null;
            }
        } catch (IOException ioe) {
            logger.error("An error occurred while attempting to build an InputStream object from a temporary File object", ioe);
            // A failed copy is no empty answer
            throw new RepositoryConnectionException(ioe.getMessage(), ioe);
        }
    }

    /**
     * Need to call this method before to stop the plug-in
     * in order to clean temporary file.
     *
     */
    public void cleanFiles() {
        // Deletes every file recorded by any instance, since the list is static, then empties it.
        if (tmpFiles != null) {
            synchronized (tmpFiles) {
                for (File file : tmpFiles) {
                    file.delete();
                }
                tmpFiles.clear();
            }
        }
    }

}
