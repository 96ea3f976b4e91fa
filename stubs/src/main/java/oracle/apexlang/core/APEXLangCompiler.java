/*
 * Stand-in for the APEXlang compiler library: one compiler per model version. The stand-in reads a
 * plain block syntax from the ".apx" files of an application:
 *
 *   <componentType> <name> {
 *     <property>: <value>
 *     <componentType> <name> { ... }
 *   }
 *
 * A value "@name" refers to another component. It reports unbalanced blocks and stray lines as
 * syntax errors and unknown references as warnings, offers references for completion and
 * navigation, and produces no install code (see APEXLangCompilationResult).
 */
package oracle.apexlang.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.apexlang.metametadata.Metametadata;

public class APEXLangCompiler {
    private static final String SOURCE_EXTENSION = ".apx";
    private static final String STAND_IN_BUILD = "stand-in";
    private static final Map<String, APEXLangCompiler> INSTANCES = new ConcurrentHashMap<>();

    private final Metametadata metametadata;

    private APEXLangCompiler(String version) {
        this.metametadata = new Metametadata(version);
    }

    public static APEXLangCompiler getInstance(String mmdVersion) {
        return INSTANCES.computeIfAbsent(mmdVersion == null ? STAND_IN_BUILD : mmdVersion, APEXLangCompiler::new);
    }

    public Metametadata getMetametadata() {
        return metametadata;
    }

    public APEXLangCompilerContext getCompilerContext(Map<String, APEXAppFile> fileMap) {
        APEXLangCompilerContext context = new APEXLangCompilerContext(fileMap);
        compile(fileMap, context, false);
        return context;
    }

    /**
     * Compile the sources of a file map. A partial compilation (of some files only) resolves
     * references against the components the context already holds and leaves the context as it is;
     * a full one replaces the context's components.
     */
    public APEXLangCompilationResult compile(Map<String, APEXAppFile> fileMap, APEXLangCompilerContext context, boolean partial) {
        List<APEXLangSyntaxError> errors = new ArrayList<>();
        List<Component> components = new ArrayList<>();
        for (Map.Entry<String, APEXAppFile> file : fileMap.entrySet()) {
            if (file.getKey().endsWith(SOURCE_EXTENSION)) {
                parse(file.getKey(), file.getValue().getContentString(), components, errors);
            }
        }
        Set<String> names = new HashSet<>();
        components.forEach(c -> names.add(c.getName()));
        if (partial && context != null) {
            context.components().forEach(c -> names.add(c.getName()));
        }
        List<APEXLangWarning> warnings = new ArrayList<>();
        for (Component component : components) {
            for (ComponentParameter parameter : component.getParameters().values()) {
                String value = parameter.getValue();
                if (value.startsWith("@") && !names.contains(value.substring(1))) {
                    warnings.add(new APEXLangWarning(APEXLangWarning.WarningType.UNRESOLVED_REFERENCE, component.getFilePath(),
                            0, 0, "No component named " + value.substring(1), value));
                }
            }
        }
        if (!partial && context != null) {
            context.components().clear();
            context.components().addAll(components);
        }
        return new APEXLangCompilationResult(errors.toArray(new APEXLangSyntaxError[0]),
                warnings.toArray(new APEXLangWarning[0]), components, List.of());
    }

    private static void parse(String path, String source, List<Component> components, List<APEXLangSyntaxError> errors) {
        Deque<Component> open = new ArrayDeque<>();
        Deque<Integer> openLines = new ArrayDeque<>();
        int offset = 0;
        int lineNumber = 0;
        for (String line : source.split("\n", -1)) {
            lineNumber++;
            String text = line.strip();
            int column = line.indexOf(text);
            if (text.isEmpty()) {
                // nothing
            } else if (text.endsWith("{")) {
                String[] header = text.substring(0, text.length() - 1).trim().split("\\s+");
                if (header.length != 2) {
                    errors.add(new APEXLangSyntaxError(APEXLangSyntaxError.ErrorType.SYNTAX, path, lineNumber, column,
                            "A component starts with its type and name", text));
                }
                Component component = new Component(header[0], header[header.length - 1], path,
                        offset + line.indexOf(header[header.length - 1]));
                components.add(component);
                open.push(component);
                openLines.push(lineNumber);
            } else if (text.equals("}")) {
                if (open.isEmpty()) {
                    errors.add(new APEXLangSyntaxError(APEXLangSyntaxError.ErrorType.SYNTAX, path, lineNumber, column,
                            "No component to close", text));
                } else {
                    open.pop();
                    openLines.pop();
                }
            } else if (text.indexOf(':') > 0 && !open.isEmpty()) {
                int colon = text.indexOf(':');
                String value = text.substring(colon + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                open.peek().getParameters().put(text.substring(0, colon).trim(), new ComponentParameter(open.peek(), value));
            } else {
                errors.add(new APEXLangSyntaxError(APEXLangSyntaxError.ErrorType.SYNTAX, path, lineNumber, column,
                        "Expected a component or a property", text));
            }
            offset += line.length() + 1;
        }
        while (!open.isEmpty()) {
            Component component = open.pop();
            errors.add(new APEXLangSyntaxError(APEXLangSyntaxError.ErrorType.SYNTAX, path, openLines.pop(), 0,
                    "Component " + component.getName() + " is not closed", component.getName()));
        }
    }

    public List<String> getAvailableReferences(String propertyId, Component component, APEXLangCompilerContext context) {
        List<String> references = new ArrayList<>();
        for (Component candidate : context.components()) {
            if (candidate != component) {
                references.add("@" + candidate.getName());
            }
        }
        return references;
    }

    public Location getReferenceLocation(String propertyId, Component component, APEXLangCompilerContext context, String reference) {
        for (Component candidate : context.components()) {
            if (reference != null && reference.equals("@" + candidate.getName())) {
                return new Location(candidate.getFilePath(), candidate.getPosition());
            }
        }
        return null;
    }

    public List<APEXLangSuggestion> getSuggestions(Map<String, APEXAppFile> fileMap, APEXLangCompilerContext context, String path,
            int offset) {
        APEXAppFile file = fileMap.get(path);
        String source = file == null ? "" : file.getContentString();
        int start = Math.min(offset, source.length());
        while (start > 0 && !Character.isWhitespace(source.charAt(start - 1))) {
            start--;
        }
        String typed = source.substring(start, Math.min(offset, source.length()));
        List<APEXLangSuggestion> suggestions = new ArrayList<>();
        if (typed.startsWith("@")) {
            for (Component candidate : context.components()) {
                if (candidate.getName().startsWith(typed.substring(1))) {
                    suggestions.add(new APEXLangSuggestion("@" + candidate.getName()));
                }
            }
        }
        return suggestions;
    }

    public boolean isComponentTypeSingleFileSafe(String componentTypeId) {
        return metametadata.getComponentTypes().containsKey(componentTypeId);
    }

    /** The deployment file settings this compiler applies to the application */
    public List<String> getDeploymentFileProperties() {
        return List.of("app.alias", "app.name", "schema");
    }
}
