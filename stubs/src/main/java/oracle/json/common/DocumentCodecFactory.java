/*
 * Stand-in for the document store library's codec factory (see Configuration).
 */
package oracle.json.common;

/**
 * Makes the codecs of one document format.
 */
public abstract class DocumentCodecFactory {

    protected JsonFactoryProvider factoryProvider;

    protected DocumentCodecFactory() {
    }

    protected DocumentCodecFactory(JsonFactoryProvider factoryProvider) {
        this.factoryProvider = factoryProvider;
    }

    public void setFactoryProvider(JsonFactoryProvider factoryProvider) {
        this.factoryProvider = factoryProvider;
    }

    public abstract DocumentCodec getCodec();
}
