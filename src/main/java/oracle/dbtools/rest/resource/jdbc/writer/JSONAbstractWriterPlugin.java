package oracle.dbtools.rest.resource.jdbc.writer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.resource.jdbc.ResultSets;

/**
 * Base of the item writer plugins: they share a {@link Context}, through which a plugin writes
 * nested values (e.g. the rows of a cursor) with whichever plugin supports them.
 */
public abstract class JSONAbstractWriterPlugin {
    private final Context context;

    protected JSONAbstractWriterPlugin(final Context context) {
        this.context = context;
    }

    /**
     * @return the context shared by the plugins
     */
    public Context getContext() {
        return context;
    }

    /**
     * Write an item as a JSON object, each value written by the plugin that supports it
     * @param item the item's values by property name
     * @throws SQLException if a value cannot be read from the database
     */
    protected void writeItem(final Map<String, Object> item) throws SQLException {
        // Writes through the shared writer, so the object nests inside whatever the caller has
        // open.
        final JSONWriter json = context.getJSONWriter();
        json.startObject();
        // Properties are written in the map's iteration order.
        for (final Map.Entry<String, Object> property : item.entrySet()) {
            json.propertyName(property.getKey());
            // Dispatched through the context rather than this plugin, so each value, a cursor for
            // instance, reaches whichever plugin supports it.
            context.getItemWriter().writeValue(property.getValue());
        }
        json.endObject();
    }

    /**
     * What the plugins writing one payload share: the writer, the plugins, and the services they
     * read values with.
     */
    public static final class Context {
        private final JSONWriter json;
        private final Dependencies dependencies;
        /**
         * Filled once in the constructor; the order sets which plugin wins when several support a
         * value.
         */
        private final List<JSONItemWriterPlugin> plugins = new ArrayList<>();
        private final ItemWriter itemWriter = new ItemWriter();

        /**
         * A context whose plugins are the data value writer, then the default writer
         * @param json the writer of the payload
         * @param dependencies the services the plugins read values with
         */
        public Context(final JSONWriter json, final Dependencies dependencies) {
            this.json = json;
            this.dependencies = dependencies;
            // The fields are set before this context is handed to the plugins, which may read
            // them; the data value writer is listed first, so it takes precedence over the default
            // writer.
            plugins.add(new JSONDataValueWriter(this));
            plugins.add(new JSONDefaultWriter(this));
        }

        public JSONWriter getJSONWriter() {
            return json;
        }

        public ItemWriter getItemWriter() {
            return itemWriter;
        }

        public Dependencies getDependencies() {
            return dependencies;
        }

        /**
         * Writes a value with the first plugin that supports it, or as null when none does.
         */
        public final class ItemWriter {
            /**
             * Private so that only the context creates its single item writer.
             */
            private ItemWriter() {
            }

            public void writeValue(final Object value) throws SQLException {
                // Null is never offered to the plugins; it is written as JSON null, as is a value
                // no plugin supports.
                if (value != null) {
                    for (final JSONItemWriterPlugin plugin : plugins) {
                        if (plugin.isSupportedValue(value)) {
                            plugin.writeValue(value);
                            return;
                        }
                    }
                }
                json.nullValue();
            }

            /**
             * @param value a value
             * @return its text in a hyperlink, null when no plugin supports it there
             */
            public String getHyperlinkValue(final Object value) {
                // Unlike writeValue, a null value is offered to the plugins here.
                for (final JSONItemWriterPlugin plugin : plugins) {
                    if (plugin.isSupportedHyperlinkValue(value)) {
                        return plugin.getHyperlinkValue(value);
                    }
                }
                return null;
            }
        }
    }

    /**
     * The services the plugins read values with.
     */
    public static final class Dependencies {
        /** The settings, e.g. how spatial values are rendered */
        public final SecureConfiguration conf;
        /** Reads the rows of nested cursors */
        public final ResultSets resultSets;

        public Dependencies(final SecureConfiguration conf, final ResultSets resultSets) {
            this.conf = conf;
            this.resultSets = resultSets;
        }
    }
}
