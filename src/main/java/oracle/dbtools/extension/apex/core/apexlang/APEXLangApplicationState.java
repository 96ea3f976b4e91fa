package oracle.dbtools.extension.apex.core.apexlang;

import com.fasterxml.jackson.jr.ob.JSON;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.apexlang.core.APEXAppFile;
import oracle.apexlang.core.APEXLangAlert;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangSuggestion;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangWarning;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.core.DeploymentValue;
import oracle.apexlang.core.Location;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.dbtools.core.feature.flags.FeatureFlag;
import oracle.dbtools.extension.apex.exceptions.ApexQueryException;
import oracle.dbtools.extension.apex.utility.APEXLangUtils;
import oracle.dbtools.extension.apex.utility.ApexUtil;
import oracle.dbtools.extension.apex.utility.QueryUtils;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.InvalidParameterException;

/**
 * Maintains state of an APEXLangApplication.
 * This is used for the settings shared across multiple editors.
 */
public class APEXLangApplicationState {

    private static final APEXAppFile EMPTY_APEX_APP_FILE=new APEXAppFile("");

    private static final String APEX_EXPORTS="apex-exports";
    /**
     * Matches any relative path that does not begin with "apex-exports/" or "apex-exports\", so
     * exported SQL files are never loaded into the application file map. The check only holds
     * because relative paths are built from the root, e.g. "apex-exports/f100-1.sql" is excluded
     * but "pages/apex-exports/x.apx" is kept.
     */
    private static final String NO_APEX_EXPORTS_FILTER="^(?!"+ APEX_EXPORTS+ "[/\\\\]).*$";

    /** path to the application root where all non-APEX files will be read. */
    private final Path rootPath;

    /** The application ID */
    private BigDecimal applicationId;

    /** The APEXLang Transpiler */
    private APEXLangTranspiler apexLangTranspiler;

    /** The APEXLang Compiler Context */
    private APEXLangCompilerContext apexLangCompilerContext;

    /** The substitution variable definition map. Map<SystemSubstitutionVariableName, Map<CheckpointProperty, HasValue>> */
    private final Map<String, Map<String, Boolean>> apexSubstitutionDefinitions;

    /** The legacy substitution variable names */
    private final Map<String, String> legacySubstitutionVariableNames;

    private APEXLangSyntaxError[] importErrors;

    /** The files of this application that the is currently being updated by clients. */
    private final Set<String> trackedFiles=new HashSet<>();

    /**
     * Creates a new APEXLangApplication from a directory.
     */
    public APEXLangApplicationState(Path rootPath){
        this.rootPath = rootPath;
        applicationId = null;
        importErrors = new APEXLangSyntaxError[0];
        resetCompilerContext();

        HashMap<String, Map<String, Boolean>> substDefns = new HashMap<>();
        try {
            ClassLoader classLoader = getClass().getClassLoader();
            try (InputStream is = classLoader.getResourceAsStream("oracle/dbtools/extension/apex/core/apexlang/SubstitutionDefinitions.json")) {
                Map<String, Object> parsed = JSON.std.mapFrom(is);
                parsed.forEach((k, v) -> {
                    if (v instanceof Map) {
                        HashMap<String, Boolean> map = new HashMap<>();
                        ((Map<?, ?>)v).forEach((k2, v2) -> map.put((String)k2, (Boolean)v2));
                        substDefns.put(k, map);
                    }
                });
            }
            apexSubstitutionDefinitions = Collections.unmodifiableMap(substDefns);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        legacySubstitutionVariableNames = new HashMap<>();
        legacySubstitutionVariableNames.put("IMAGE_PREFIX", "APEX_FILES");
        legacySubstitutionVariableNames.put("SESSION", "APP_SESSION");
        legacySubstitutionVariableNames.put("APP_IMAGES", "APP_FILES");
        legacySubstitutionVariableNames.put("THEME_DB_IMAGES", "THEME_DB_FILES");
        legacySubstitutionVariableNames.put("THEME_IMAGES", "THEME_FILES");
        legacySubstitutionVariableNames.put("WORKSPACE_IMAGE", "WORKSPACE_FILES");
    }


    /**
     * Resets the compilation state, forcing it to rebuild cache.
     */
    public void resetCompilerContext() {
        if (rootPath != null) {
            String mmvVersion;
            try {
                mmvVersion = APEXLangUtils.findMmdVersion(rootPath, null);
            } catch (IOException | InvalidParameterException | SQLException e) {
                mmvVersion = null;
            }
            apexLangTranspiler = new APEXLangTranspiler(mmvVersion);

            HashMap<URI, String> openFiles = new HashMap<>();
            // On the first call from the constructor the context is still null, and trackedFiles
            // is empty anyway.
            if (apexLangCompilerContext != null) {
                for(String file : trackedFiles) {
                    // Carries the in-memory text of every tracked file into the rebuilt context.
                    // Unsaved editor contents survive a reset instead of being replaced by what is
                    // on disk. This assumes every tracked path is still a key of the old file map.
                    openFiles.put(getUri(file), apexLangCompilerContext.getFileMap().get(file).getContentString());
                }
            }
            // The deployment file is parsed after the open-file contents have been merged in, so
            // an unsaved edit to app.id is already reflected in applicationId.
            Map<String, APEXAppFile> fileMap = getApplicationFileMap(openFiles);
            processDeploymentFile(fileMap);
            apexLangCompilerContext = apexLangTranspiler.getCompiler().getCompilerContext(fileMap);
        } else {
            apexLangCompilerContext = new APEXLangCompilerContext();
            apexLangTranspiler = new APEXLangTranspiler();
        }
    }

    /**
     * Gets a new file map for the application directory, replacing any in-memory file contents with the ones provided as a parameter.
     * @param openFiles a map of each in-memory file URI to the file contents
     * @return the file map
     */
    public Map<String, APEXAppFile> getApplicationFileMap(Map<URI, String> openFiles) {
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        try {
            fileMap =  getFilesFromDirectory(rootPath);
        } catch( IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, APEXAppFile> finalMap = fileMap;
        // Entries from openFiles overwrite disk entries with the same relative path. Files that
        // exist only in memory are added as new keys.
        if(openFiles!=null) {
            openFiles.forEach((uri, source)-> {
                String key = getRelativeFilePath(uri);
                finalMap.put(key,new APEXAppFile(source));
            });
        }
        return fileMap;
    }

    /**
     * Compiles the application.
     * @param openFiles a map of each in-memory file URI to the file contents
     * @return the compilation result
     */
    public APEXLangCompilationResult compileApplication(Map<URI, String> openFiles) {
        Map<String, APEXAppFile> fileMap = getApplicationFileMap(openFiles);
        APEXLangDeploymentFile deploymentFile = findDeploymentFile(fileMap);
        Map<String, DeploymentValue> deploymentInfo = null;
        if (deploymentFile != null) {
            try {
                deploymentInfo = getDeploymentInfo(null , deploymentFile);
            } catch (SQLException | InvalidParameterException e) {
                throw new RuntimeException(e);
            }
        }

        return apexLangTranspiler.transpile(fileMap, deploymentInfo, this.apexLangCompilerContext, false);
    }

    /**
     * Compiles a standalone file which is not part of the application folder.
     * This method reuses the cache of the compilation context.
     */
    public APEXLangCompilationResult compile(URI uri, String source, System.Logger logger){
        String relativePath = getRelativeFilePath(uri);
        // Only non-.apx files are loaded here, with .json files read in full and other files given
        // empty content. The standalone file being compiled is the only APEXLang source, and the
        // rest comes from the cached compiler context.
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        try {
            addNonApexFiles(fileMap, rootPath);
            processDeploymentFile(fileMap);
        } catch( IOException e) {
            throw new UncheckedIOException(e);
        }

        // Added after the directory scan so the supplied source always wins over any file on disk
        // with the same path.
        fileMap.put(relativePath,new APEXAppFile(source));

        APEXLangCompilationResult result = null;
        // Transpile failures are only logged, and the method then returns null. Callers must
        // handle a null result.
        try {
            result = apexLangTranspiler.transpile(fileMap, null, this.apexLangCompilerContext, true);
        }catch (Exception e) {
            if(logger!=null) logger.log(System.Logger.Level.ERROR, e);
         }

        return result;
    }

    /**
     * Returns a new APEXLangDocumentState for a standalone file.
     * @param text the text of the document
     * @param version the version of the document
     * @param uri the uri of the document
     * @param locale currently set locale - used for version number formatting
     * @param logger used for logging errors. May be null.
     * @return a new APEXLangDocumentState object
     */
    public APEXLangDocumentState newDocumentState(String text, int version, URI uri, Locale locale, System.Logger logger){
        return new APEXLangDocumentState(text, version, uri, this, locale, logger);
    }

    /**
     * Deprecated method to return a new APEXLangDocumentState for a standalone file.
     * Version number formatting will use the default JVM locale.
     */
    @Deprecated
    public APEXLangDocumentState newDocumentState(String text, int version, URI uri, System.Logger logger){
        return newDocumentState(text, version, uri, null, logger);
    }

    public void didOpenDocument(String path){
        trackedFiles.add(getRelativeFilePath(path));
        apexLangCompilerContext.setTrackedFilePaths(trackedFiles);
    }

    public void didCloseDocument(String path){
        trackedFiles.remove(getRelativeFilePath(path));
        // The existence check uses the path as the client sent it, not the relative form that was
        // removed from trackedFiles.
        if( ! fileExists(path)){
            // The file has been deleted, therefore the cache needs to be (re)built.
            resetCompilerContext();
        }else if( trackedFiles.isEmpty()){
            // All files have been closed,
            // therefore the cache needs to be released in case anything has changed in the client application.
            resetCompilerContext();
        }else{
            apexLangCompilerContext.setTrackedFilePaths(trackedFiles);
        }
    }

    // Returns a relative file path.
    // Note: paths can always be converted into URI objects.
    // The analysis of a relative path can be ambiguous (is it a Path? is it a URI?) therefore relative file paths are the preferred form.
    String getRelativeFilePath(String path){
        if( path == null || rootPath == null){
            return path;
        }

        // If it's a valid URI, resolve the relative path.
        try {
            // A string with an unescaped space or backslash, such as a Windows path, makes
            // URI.create throw. It is then handled as a plain path below.
            URI uri = URI.create(path);
            if( uri.getScheme() != null && Objects.equals(uri.getScheme(), rootPath.toUri().getScheme())){
                return getRelativeFilePath(uri);
            }
        } catch (IllegalArgumentException e) {
            // ignore
        }

        // If it's a valid Path, resolve the path.
        String root = rootPath.toUri().getPath();
        // Compares against the URI form of the root, which uses forward slashes and may be
        // percent-encoded. A root with spaces only matches paths given in that same encoded form.
        if(path.startsWith(root)) {
            return path.substring(root.length());
        }

        try {
            Path sourcePath = path.startsWith("file:") ?
                Path.of(URI.create(path)) :
                Path.of(path);

            if(sourcePath.isAbsolute() && sourcePath.startsWith(rootPath)) {
                return rootPath.relativize(sourcePath).toString().replace('\\', '/');
            }
        } catch (IllegalArgumentException e) {
            // ignore
        }

        // Not a valid URI or Path, replace backslash or return the path as-is.
        return path.replace('\\', '/');
    }

    // Tests if the file exists.
    private boolean fileExists(String path){
        // Only an absolute path string under the root is resolved against the root's file system.
        // URIs and other strings are handled by the branches below.
        if(rootPath != null && path.startsWith((rootPath.toString()))){
            return Files.exists(rootPath.getFileSystem().getPath(path));
        }

        try {
            URI uri = URI.create(path);
            if( rootPath != null && Objects.equals(uri.getScheme(), rootPath.toUri().getScheme()) ){
                return Files.exists(rootPath.getFileSystem().provider().getPath(uri));
            }else if("file".equals(uri.getScheme())){
                return Files.exists(Path.of(uri));
            }
            // Reached for strings without a scheme and for unhandled schemes. Path.of may still
            // throw InvalidPathException, which is an IllegalArgumentException and ends in false.
            return Files.exists(Path.of(path));
        } catch (IllegalArgumentException e) {
            // ignore
        }
        return false;
    }

    // Returns a relative file path.
    // Note: paths can always be converted into URI objects.
    private String getRelativeFilePath(URI uri){
        if( uri == null || rootPath == null){
            return uri == null ? null : uri.getPath();
        }

        try {
            if( Objects.equals(uri.getScheme(), rootPath.toUri().getScheme())){
                // A root on a non-default file system, such as a zip, needs its own provider.
                // Path.of(uri) would not resolve such URIs.
                return getRelativeFilePath(rootPath.getFileSystem().provider().getPath(uri));
            }else{
                return getRelativeFilePath(Path.of(uri));
            }
        } catch (IllegalArgumentException e) {
            // ignore
        }
        // Used when the URI cannot become a Path, e.g. one with an unknown scheme. Only its path
        // part is kept.
        return getRelativeFilePath(uri.getPath());
    }

    // Returns a relative file path.
    // Note: paths can always be converted into URI objects.
    private String getRelativeFilePath(Path path){
        if( path == null || rootPath == null){
            return path == null ? null : path.toString().replace('\\', '/');
        }

        try {
            // startsWith compares whole name elements, so a root "/app" does not match
            // "/application/x".
            if(path.isAbsolute() && path.startsWith(rootPath)){
                return rootPath.relativize(path).toString().replace('\\', '/');
            }
        } catch (IllegalArgumentException e) {
            // ignore
        }
        return path.toString().replace('\\', '/');
    }

    // Converts a relative file path into an absolute URI.
    // Note: converting to Path is not an option as the Path may not resolve on APEXLanguageServerState.
    public URI getUri(String relativeFilePath){
        if(rootPath != null){
            // Relative paths resolve against rootPath, and absolute ones replace it. Without a
            // root there is no URI, so callers such as getReferenceLocation and
            // convertAlertToMessage would throw on the null result.
            return rootPath.resolve(relativeFilePath).toUri();
        }
        return null;
    }

    /**
     * Returns the root APEXLang Path.
     * @return the APEXLang root Path. May be null if the language server was not initialised with a root path.
     */
    public Path getRootPath(){
        return rootPath;
    }

    /**
     * Returns a list of valid references for a component parameter.
     * @param propertyId the API id of the property
     * @param componentParameter the component parameter
     * @return the list of references.
     */
    public List<String> getAvailableReferences(String propertyId, ComponentParameter componentParameter) {
        Objects.requireNonNull(propertyId);
        Objects.requireNonNull(componentParameter);
        return apexLangTranspiler.getCompiler().getAvailableReferences(propertyId, componentParameter.getComponent(), apexLangCompilerContext);
    }

    /**
     * Returns the location of the target reference.
     * @param propertyId the API id of the property
     * @param componentParameter the component parameter
     */
    public Location getReferenceLocation(String propertyId, ComponentParameter componentParameter) {
        if( propertyId == null || componentParameter == null)
            return null;
        String reference = componentParameter.getValue();
        // Navigation needs the leading "@", so a bare reference name "p1" is looked up as "@p1".
        if (reference != null && !reference.startsWith("@")) {
            // the reference is missing the @, this will prevent navigate to work
            reference="@"+reference;
        }
        Location loc = apexLangTranspiler.getCompiler().getReferenceLocation(propertyId, componentParameter.getComponent(),
                apexLangCompilerContext, reference);
        if (loc != null) {
            loc = new Location(getUri(loc.getFilePath()).toString(), loc.getPostion());
        }
        return loc;
    }

    /**
     * Returns a list of possible child components for a given parent component.
     * @param component the parent component
     * @return the list of valid child componentTypes
     */
    public List<ComponentType> getAvailableChildComponentTypes(Component component) {
        Metametadata mmd = this.getMetaMetaData();
        ArrayList<ComponentType> ret = new ArrayList<>();
        String parentComponentTypeId = component.getTypeId();
        if (parentComponentTypeId != null) {
            for (Map.Entry<String, ComponentType> entry : mmd.getComponentTypes().entrySet()) {
                ComponentType componentType = entry.getValue();
                ComponentType.Parent parent = componentType.getParent();
                if (parent != null && parentComponentTypeId.equals(parent.getComponentTypeId())) {
                    ret.add(componentType);
                }
            }
        }
        return ret;
    }

    /**
     * Returns a list of possible un-used properties for a given component's component type.
     * @param component the component
     * @return the list of valid un-used properties
     */
    public List<Property> getAvailableProperties(Component component) {
        Metametadata mmd = this.getMetaMetaData();
        Set<String> setPropIds = component.getParameters().keySet();
        // Concatenating with "" turns a null type id into the key "null", but a missing type still
        // makes componentType null and the next line throws.
        ComponentType componentType = mmd.getComponentTypes().get("" + component.getTypeId());
        Set<String> availablePropIds = componentType.getProperties().keySet();
        ArrayList<Property> ret = new ArrayList<>();
        for (Map.Entry<String, Property> entry : mmd.getProperties().entrySet()) {
            if (availablePropIds.contains(entry.getKey())) {
                if (!setPropIds.contains(entry.getKey())) {
                    ret.add(entry.getValue());
                }
            }
        }
        return ret;
    }

    /**
     * Returns a list of code completion suggestions at the given position in the source document
     * @param uri the uri of the source
     * @param source the source document
     * @param offset position in source where completions are requested
     * @return the list of code completions
     */
    public List<APEXLangSuggestion> getSuggestions(URI uri, String source, int offset) {
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        String relativePath = getRelativeFilePath(uri);
        fileMap.put(relativePath, new APEXAppFile(source));
        try {
            addNonApexFiles(fileMap, rootPath);
            processDeploymentFile(fileMap);
        } catch( IOException e) {
            throw new UncheckedIOException(e);
        }
        List<APEXLangSuggestion> suggestions = apexLangTranspiler.getCompiler().getSuggestions(fileMap, this.apexLangCompilerContext, relativePath, offset);
        if (suggestions == null)
            suggestions = List.of();
        return suggestions;
    }

    /**
     * Returns the ApplicationId of the App
     * @return the app id of the app or null if not set in deployment file app.id
     */
    public BigDecimal getApplicationId() {
        return applicationId;
    }

    /**
     *  Returns the Metametadata model in default deployment
     * @return Metametadata
     */
    public Metametadata getMetaMetaData(){
        return apexLangTranspiler.getMetaMetaData();
    }

    // Pass 1 - add all non-APEX files
    private void addNonApexFiles(Map<String, APEXAppFile> fileMap, Path path) throws IOException {
        try(Stream<Path> stream = Files.list(path)){
            for(Path childPath : stream.collect(Collectors.toList())) {
                if (Files.isDirectory(childPath)) {
                    addNonApexFiles(fileMap, childPath);
                } else {
                    String relativePath = getRelativeFilePath(childPath);
                    // Content is needed only for .json files, such as the deployment file. Other
                    // non-.apx files are registered with shared empty content so references to
                    // them still resolve. .apx files are left out entirely.
                    if (relativePath.endsWith(".json")) {
                        fileMap.put(relativePath, new APEXAppFile(Files.readString(childPath)));
                    } else if (!relativePath.endsWith(".apx"))
                        fileMap.put(relativePath, EMPTY_APEX_APP_FILE);
                }
            }
        }
    }

    // Reads all files in in the root folder in a file map
    private Map<String, APEXAppFile> getFilesFromDirectory(Path root) throws IOException {
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        try(Stream<Path> paths = Files.walk(root)) {
            paths.filter(Files::isRegularFile)
                    .filter(path -> !Files.isSymbolicLink(path))
                    .forEach(path -> {
                        String relativePath = getRelativeFilePath(path);
                        // Relies on getRelativeFilePath returning a path relative to rootPath. An
                        // absolute path would never start with "apex-exports" and the exports
                        // would then be included.
                        if (relativePath.matches(NO_APEX_EXPORTS_FILTER)) {
                            // Content is read lazily on each getContentBytes call, not cached. A
                            // file deleted after the walk makes that later read throw
                            // UncheckedIOException.
                            fileMap.put(relativePath, new PathBackedApexAppFile(path));
                        }
                    });
        }
        return fileMap;
    }

    // Uses a path to get content on demand via readAllBytes()
    private static final class PathBackedApexAppFile extends APEXAppFile {
        private final Path path;

        private PathBackedApexAppFile(Path path) {
            super();
            this.path = path;
        }

        @Override
        public byte[] getContentBytes() {
            try {
                return Files.readAllBytes(path);
            } catch( IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private void processDeploymentFile(Map<String, APEXAppFile> fileMap) {
        // Cleared first, so a missing deployment file or a missing app.id leaves the id null
        // instead of keeping a stale value.
        applicationId = null;
        APEXLangDeploymentFile deploymentFile = findDeploymentFile(fileMap);
        if(deploymentFile!= null && deploymentFile.getNumber("app.id")!=null) {
            applicationId = deploymentFile.getNumber("app.id");
        }
    }

    private APEXLangDeploymentFile findDeploymentFile(Map<String, APEXAppFile> fileMap){
        String deploymentFilePath = "deployments/default.json";
        APEXAppFile deployment = fileMap.get(deploymentFilePath);
        if (deployment == null) {
            // Falls back to a backslash key because files supplied through openFiles may keep a
            // Windows-style relative path.
            deploymentFilePath = "deployments\\default.json";
            deployment = fileMap.get(deploymentFilePath);
        }

        if(deployment != null) {
            try {
                return new APEXLangDeploymentFile(Path.of(deploymentFilePath), deployment.getContentString());
            } catch (IOException e) {
                // An unreadable or unparsable deployment file is treated as absent, so
                // applicationId stays null instead of failing the reset.
                return null;
            }
        }
        return null;
    }

    Map<String, Map<String, Boolean>> getApexSubstitutionDefinitions() {
        return this.apexSubstitutionDefinitions;
    }

    String getApexSubstitutionDefinitionKey(String name) {
        // Matches APP_AJAX_X01 to APP_AJAX_X10 exactly and maps them all to one definition key.
        // APP_AJAX_X00 and APP_AJAX_X11 fall through unchanged.
        if (name.matches("APP_AJAX_X(0[1-9]|10)")) {
        	return "APP_AJAX_Xnn";
        }
        // Legacy names resolve to their current name, e.g. IMAGE_PREFIX is looked up as
        // APEX_FILES. Any other name is used as is.
        if(legacySubstitutionVariableNames.containsKey(name)) {
        	return legacySubstitutionVariableNames.get(name);
        }
        return name;
    }

    /**
     * @deprecated use {@link #importApplication(Connection, Path, boolean, int, Path, boolean, Set, BigDecimal, BigDecimal)}
     */
    @Deprecated
    public List<APEXLangMessage> importApplication(Connection connection, Path deploymentPath) {
        final boolean exportBeforeImport = FeatureFlag.of("sqldeveloper", "apexlang-export").isEnabled();
        // Keeps the older signature working: pre-import export follows the feature flag, two
        // exports are retained, the default folder is used and auxiliary files are maintained.
        return importApplication(connection, deploymentPath, exportBeforeImport, 2, null, true, null);
    }

    /**
     * @deprecated use {@link #importApplication(Connection, Path, boolean, int, Path, boolean, Set, BigDecimal, BigDecimal)}
     */
    @Deprecated
    public List<APEXLangMessage> importApplication(Connection connection, Path deploymentPath, boolean exportBeforeImport, int numberOfExportsToRetain, Path exportFolder, boolean maintainAuxiliaryFiles) {
        return importApplication(connection, deploymentPath, exportBeforeImport, numberOfExportsToRetain, exportFolder, maintainAuxiliaryFiles, null);
    }

    /**
     * Imports the application, see {@link #importApplication(Connection, Path, boolean, int, Path, boolean, Set, BigDecimal, BigDecimal)}
     */
    public List<APEXLangMessage> importApplication(Connection connection, Path deploymentPath, boolean exportBeforeImport,
            int numberOfExportsToRetain, Path exportFolder, boolean maintainAuxiliaryFiles, Set<String> filesToImport) {
        return importApplication(connection, deploymentPath, exportBeforeImport, numberOfExportsToRetain,
                exportFolder, maintainAuxiliaryFiles, filesToImport, null, null);
    }

    /**
     * Imports the application.
     *
     * @param connection jdbc connection
     * @param deploymentPath the deployment file to import
     * @param exportBeforeImport true if the application should be exported to the auditing folder before importing
     * @param numberOfExportsToRetain the number of export files to keep in the auditing folder
     * @param exportFolder the folder to place the export file. May be null to use the default 'apex-exports' folder in the APEXLang source
     * @param maintainAuxiliaryFiles true to maintain auxiliary files such as the deployment file and .apex/apexlang.json
     * @param filesToImport only import the part of the application from the supplied list of files. If null import the entire application.
     * @param workspaceId The workspace id to be used. May be null.
     * @param applicationId The application id to be used. May be null.
     * @return the list of import messages (errors, warnings and information messages)
     */
    public List<APEXLangMessage> importApplication(Connection connection, Path deploymentPath, boolean exportBeforeImport,
            int numberOfExportsToRetain, Path exportFolder, boolean maintainAuxiliaryFiles, Set<String> filesToImport,
            BigDecimal workspaceId, BigDecimal applicationId) {

        APEXLangDeploymentFile apexLangDeploymentFile = null;
        // With no explicit path, apexLangDeploymentFile stays null, and the workspace, application
        // id and deployment values come from the explicit arguments or their defaults.
        if (deploymentPath != null) {
            // Explicit deployment file to use.
            String error = null;
            try {
                apexLangDeploymentFile = new APEXLangDeploymentFile(deploymentPath);
            } catch (NoSuchFileException e) {
                error= ApexLangMessages.get("NO_SUCH_FILE");
            } catch (IOException e) {
                error = e.getMessage();
            }
            if (error != null) {
                return List.of(
                    APEXLangMessage.builder()
                        .status(APEXLangMessage.Status.Error)
                        .errorType(APEXLangSyntaxError.ErrorType.SYNTAX)
                        .message(ApexLangMessages.format("CORRUPT_DEPLOYMENT_FILE", deploymentPath, error))
                    .build()
                );
            }
        }

        List<APEXLangMessage> messages = new ArrayList<>();
        try {
            // The session must be set up before the export and the import, since both act on the
            // application it selects. The finally block always clears it, even after an error.
            BigDecimal appId = setApexSessionWorkspaceAndAppId(connection, apexLangDeploymentFile, workspaceId, applicationId);
            Path exportFilePath = null;
            if (exportBeforeImport) {
                // export the existing APEX apex_application
                exportFilePath = exportExistingApp(connection, appId, exportFolder, numberOfExportsToRetain);
                if (exportFilePath != null) {
                    messages.add(
                        APEXLangMessage.builder()
                            .status(APEXLangMessage.Status.Info)
                            .message(ApexLangMessages.format("PRE_IMPORT_EXPORT_MESSAGE", exportFilePath.toString()))
                        .build()
                    );
                }
            }
            Map<String, DeploymentValue> deploymentInfo = getDeploymentInfo(connection, apexLangDeploymentFile);
            Set<String> relativeFilesToImport;
            if (filesToImport != null) {
                // Caller paths may be absolute paths or URIs. They are reduced to the same
                // relative form used as file-map keys.
                relativeFilesToImport = filesToImport.stream().map(s -> getRelativeFilePath(s)).collect(Collectors.toSet());
            } else {
                relativeFilesToImport = null;
            }
            List<APEXLangMessage> importMessages = importApplication(connection, deploymentInfo, relativeFilesToImport);
            messages.addAll(importMessages);

            String connectionApexLangVersion = null;
            try {
            	connectionApexLangVersion = ApexUtil.getApexLangVersion(connection);
            } catch(SQLException e) {
            	// just log/warn do not break
            	messages.add(APEXLangMessage.builder().status(APEXLangMessage.Status.Warning).message(e.getMessage()).build());
            }
            String compilerApexLangVersion = this.getMetaMetaData().getBuildID();
            // give an info when a match
            APEXLangMessage.Status status = APEXLangMessage.Status.Warning;
            if (connectionApexLangVersion != null && compilerApexLangVersion.startsWith(connectionApexLangVersion)) {
            	status = APEXLangMessage.Status.Info;
            }
            messages.add(APEXLangMessage.builder().status(status).message(ApexLangMessages.format("MMD_AND_APEX_VERSIONS",compilerApexLangVersion, connectionApexLangVersion)).build());

            // Auxiliary files are written only after an import with no errors, so a failed import
            // never rewrites the deployment file.
            if (maintainAuxiliaryFiles && importMessages.isEmpty()) {
                // apply application.id to deployment either same as originally or generated
                List<APEXLangMessage> auxMessages=ensureAuxiliaryFiles(deploymentPath, apexLangDeploymentFile, appId, connectionApexLangVersion);
                messages.addAll(auxMessages);
            }
        } catch (SQLException | ApexQueryException | IOException e) {
            messages.add(
                APEXLangMessage.builder()
                    .status(APEXLangMessage.Status.Error)
                    .errorType(APEXLangSyntaxError.ErrorType.PLSQL_ERROR)
                    .message(e.getMessage())
                .build()
            );
        } catch (InvalidParameterException e) {
            messages.add(
                APEXLangMessage.builder()
                    .status(APEXLangMessage.Status.Error)
                    .errorType(APEXLangSyntaxError.ErrorType.DEPLOYMENT_OVERRIDE_ERROR)
                    .message(e.getMessage())
                .build()
            );
        } finally {
            try {
                QueryUtils.clearApexSession(connection);
            } catch (SQLException e) {
                messages.add(
                    APEXLangMessage.builder()
                        .status(APEXLangMessage.Status.Error)
                        .errorType(APEXLangSyntaxError.ErrorType.PLSQL_ERROR)
                        .message(e.getMessage())
                    .build()
                );
            }
        }

        return messages;
    }

    BigDecimal setApexSessionWorkspaceAndAppId(Connection connection, APEXLangDeploymentFile deploymentFile, BigDecimal workspaceId, BigDecimal appId)
            throws SQLException, ApexQueryException {
        APEXLangUtils.setApexSessionWorkspace(connection, workspaceId, null, deploymentFile);
        APEXLangUtils.SetApexSessionPropertyResult setResult = APEXLangUtils.setApexSessionApplicationId(deploymentFile, connection, appId);
        return (BigDecimal) setResult.getValue();
    }

    List<APEXLangMessage> importApplication(Connection connection, Map<String, DeploymentValue> deploymentInfo, Set<String> filesToImport)
            throws SQLException, InvalidParameterException {
        // Transpiles the files on disk, not any unsaved editor contents, since openFiles is null.
        APEXLangCompilationResult result = apexLangTranspiler.transpile(getApplicationFileMap(null), deploymentInfo);
        APEXLangSyntaxError[] errors;
        if (result.getErrors().length > 0) {
            errors = result.getErrors();
        } else {
            APEXLangImporter importer = new APEXLangImporter(connection);
            try {
                APEXLangSyntaxError plsError = importer.importResult(result, filesToImport);
                errors = plsError == null ? new APEXLangSyntaxError[0] : new APEXLangSyntaxError[] {
                    plsError
                };
                // Import errors are remembered only when the transpile succeeded. Transpile errors
                // leave the previous import errors in place.
                this.importErrors = errors;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return Arrays.stream(errors).map(e -> convertAlertToMessage(e)).collect(Collectors.toUnmodifiableList());
    }

    static private class ExportFileInfo {
        private Path path;
        private Integer index;
    }

    private Path exportExistingApp(Connection connection, BigDecimal appId, Path folder, Integer numberOfExportsToRetain) throws IOException, SQLException {
        String filePrefix = "f" + appId + "-";
        // The pattern must match the whole file name, so files such as f100-3.sql.bak or README.md
        // in the same folder are never counted or deleted.
        Pattern pattern = Pattern.compile(filePrefix + "([0-9]+)\\.sql");

        // default to apex-exports in source
        Path dirPath;
        if( folder == null){
            dirPath = getRootPath().resolve("apex-exports");
            if (!Files.exists(dirPath)) {
                // Create folder and add README + .gitignore
                Files.createDirectories(dirPath);
                StringBuilder readmeBuffer = new StringBuilder();
                readmeBuffer.append("# ").append( ApexLangMessages.get("README_HEADER")).append("\n\n")
                        .append(ApexLangMessages.get("README_LINE1")).append("\n\n")
                        .append(ApexLangMessages.get("README_LINE2"));
                Files.writeString(dirPath.resolve("README.md"), readmeBuffer.toString());
                StringBuilder gitignoreBuffer=new StringBuilder();
                gitignoreBuffer.append("# ").append(ApexLangMessages.get("GIT_IGNORE_COMMENT")).append("\n*");
                Files.writeString(dirPath.resolve(".gitignore"), gitignoreBuffer.toString());
            }
        }else{
            dirPath = folder;
        }

        if(!Files.exists(dirPath)) {
            throw new FileNotFoundException(dirPath.toString());
        }


        List<ExportFileInfo> exportFileInfos = new ArrayList<>();
        try(Stream<Path> paths = Files.list(dirPath)){
            paths.forEach((p) -> {
                Matcher matcher = pattern.matcher(p.getFileName().toString());
                if (matcher.matches()) {
                    ExportFileInfo fileInfo = new ExportFileInfo();
                    fileInfo.path = p;
                    fileInfo.index = Integer.parseInt(matcher.group(1));
                    exportFileInfos.add(fileInfo);
                }
            });
        }
        // Sorts numerically by the parsed index. A sort by file name would put f100-10.sql before
        // f100-9.sql.
        exportFileInfos.sort(Comparator.comparing(p -> p.index));

        // Default next index 1
        Integer index = 1;
        if(exportFileInfos.size() > 0) {
            // The next index is one past the highest existing one, not the count of files. With
            // f100-2.sql and f100-7.sql present the new file is f100-8.sql, so gaps are never
            // reused.
            index = exportFileInfos.get(exportFileInfos.size() - 1).index + 1;
        }

        Path filePath = dirPath.resolve(filePrefix + index + ".sql");
        try {
            QueryUtils.exportApplication(connection, appId, filePath);
        } catch ( SQLException e ) {
            // The export raises error code 1403 when the application does not exist yet, as on a
            // first import. Returning null skips the pruning and the informational message, and
            // earlier exports are left untouched.
            if( e.getErrorCode() == 1403) {
                // Application not found, do nothing
                return null;
            }
            throw e;
        }

        // Only keep up to numberOfExportsToRetain exports
        while( exportFileInfos.size() >= numberOfExportsToRetain && exportFileInfos.size() > 0) {
            ExportFileInfo info = exportFileInfos.remove(0);
            Files.delete(info.path);
        }

        return filePath;
    }

    private List<APEXLangMessage> ensureAuxiliaryFiles(Path deploymentPath, APEXLangDeploymentFile deploymentFile, BigDecimal appId, String apexVersion){

        List<APEXLangMessage> messages=new ArrayList<>();
        // ensure source support files exist deployments/default.json, .apex/apexlang.json
        Path deploymentFilePath = deploymentPath;
        APEXLangDeploymentFile apexLangDeploymentFile = deploymentFile;

        try {
            if( deploymentPath == null) {
                // Default deployment file and not set
                Path root = getRootPath();
                Path deployments = root.resolve("deployments");
                Path defaultJson = deployments.resolve("default.json");
                apexLangDeploymentFile = Files.exists(defaultJson) ? new APEXLangDeploymentFile(defaultJson) : new APEXLangDeploymentFile();
                deploymentFilePath = defaultJson;
                Files.createDirectories(deployments);
            }
            // An existing app.id is never overwritten. Only a missing one is filled with the id
            // the session resolved.
            if( apexLangDeploymentFile.getNumber("app.id") == null) {
                apexLangDeploymentFile.setData("app.id", appId);
                Files.writeString(deploymentFilePath, apexLangDeploymentFile.toString());
                messages.add(
                    APEXLangMessage.builder()
                        .status(APEXLangMessage.Status.Info)
                        .message(ApexLangMessages.format("DEPLOYMENT_FILE_UPDATE_MESSAGE", deploymentFilePath.toString()))
                    .build()
                );
            }
        } catch (IOException | UnsupportedOperationException | SecurityException e ) {
            messages.add(
                APEXLangMessage.builder()
                    .status(APEXLangMessage.Status.Warning)
                    .message(ApexLangMessages.format("DEPLOYMENT_FILE_UPDATE_ERROR", deploymentFilePath.toString()))
                .build()
            );
        }

        // write out apexlang version from connected DB
        Path root = getRootPath();
        Path dotApex = root.resolve(".apex");
        Path apexlangJson = dotApex.resolve("apexlang.json");
        try {
        	// An existing .apex/apexlang.json is never rewritten. Without a database version it is
        	// not created.
        	if (!Files.exists(apexlangJson)) {
	        	if (apexVersion!=null) {
		            Files.createDirectories(dotApex);
		            String json = "{\n  \"mmdVersion\": \""+apexVersion+"\"\n}";
		            Files.writeString(apexlangJson, json);
		            messages.add(
	                        APEXLangMessage.builder()
		                        .status(APEXLangMessage.Status.Info)
                                .message(ApexLangMessages.format("VERSION_FILE_UPDATE_MESSAGE", apexlangJson.toString()))
		                    .build()
		                );
	        	}
        	}
        } catch (IOException | UnsupportedOperationException | SecurityException e ) {
            messages.add(
                    APEXLangMessage.builder()
                        .status(APEXLangMessage.Status.Warning)
                        .message(ApexLangMessages.format("VERSION_FILE_UPDATE_ERROR", apexlangJson.toString()))
                    .build()
                );
        }
        return messages;
    }

    APEXLangMessage convertAlertToMessage(APEXLangAlert alert) {
        APEXLangMessage.Status status;
        APEXLangSyntaxError.ErrorType errorType;
        APEXLangWarning.WarningType warningType;
        if (alert instanceof APEXLangSyntaxError) {
            status = APEXLangMessage.Status.Error;
        } else {
            status = APEXLangMessage.Status.Warning;
        }
        errorType = alert instanceof APEXLangSyntaxError ? ((APEXLangSyntaxError) alert).getErrorType() : null;
        warningType = alert instanceof APEXLangWarning ? ((APEXLangWarning) alert).getWarningType() : null;

        APEXLangMessage.Builder builder = APEXLangMessage.builder();
        return builder.status(status)
                .errorType(errorType)
                .warningType(warningType)
                .startLine(adjustedLine(alert.getLine()))
                .startCharacter(alert.getColumn())
                .filename(getUri(alert.getFilename()).toString())
                .message(alert.getMsg())
                .endLine(adjustedLine(alert.getLine()))
                .endCharacter(alert.getColumn() + alert.getOffendingSymbol().length())
                .build();
    }

    /**
     * Converts 1-based alert lines to the 0-based lines that messages use. Line 1 becomes 0, and 0
     * or a negative value is clamped to 0.
     */
    private int adjustedLine(int line) {
        if (line > 0) {
            --line;
        } else {
            line = 0;
        }
        return line;
    }

    boolean supportsImportFile(String componentTypeId) {
        return apexLangTranspiler.getCompiler().isComponentTypeSingleFileSafe(componentTypeId);
    }

    List<APEXLangSyntaxError> getImportErrors(String filename) {
        if (this.importErrors != null) {
            return Arrays.stream(this.importErrors).filter(e -> filename.equals(e.getFilename())).collect(Collectors.toUnmodifiableList());
        }
        return List.of();
    }

    private Map<String, DeploymentValue> getDeploymentInfo(Connection connection, APEXLangDeploymentFile deploymentFile)
            throws InvalidParameterException, SQLException {
        HashMap<String, DeploymentValue> deploymentInfo = new HashMap<>();
        // These deployment properties are passed separately to the populate call, not through the
        // general session properties.
        List<String> specialDeploymentFileProps = List.of("subscription.masterApps", "subscription.mode");
        APEXLangUtils.populateDeploymentInfo(deploymentInfo, specialDeploymentFileProps,
                APEXSessionProperty.getAPEXSessionProperties(this.apexLangTranspiler.getCompiler().getDeploymentFileProperties()),
                deploymentFile, connection, property -> null, null
        );
        return deploymentInfo;
    }
}
