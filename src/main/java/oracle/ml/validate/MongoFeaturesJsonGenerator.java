/*
 * Writes a UTF-8 JSON file that lists the supported features from MongoFeatures, with commands,
 * stages and three operator groups each given as an array of objects. main checks its arguments
 * and calls write, which creates any missing parent directories and streams the tree built by
 * toJson through one text generator. toJson calls features once per feature type, and each call
 * filters the full supported-feature list in its own order.
 */
package oracle.ml.validate;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.ml.validate.MongoFeatures.Feature;
import oracle.ml.validate.MongoFeatures.FeatureType;
import oracle.sql.json.OracleJsonArray;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonObject;

/**
 * Generates a JSON rendering of the supported features, grouped by feature
 * type, and writes it to the given output file together with the given
 * version.
 */
public final class MongoFeaturesJsonGenerator {

    private static final OracleJsonFactory JSON_FACTORY = new OracleJsonFactory();

    private MongoFeaturesJsonGenerator() {}

    public static void main(String[] args) throws IOException {
        // Exactly two arguments are required, and any other count fails before a file is touched.
        if (args.length != 2) {
            throw new IllegalArgumentException(
                    "Usage: MongoFeaturesJsonGenerator <output-file> <version>");
        }

        final Path output = Paths.get(args[0]);
        final String version = args[1];

        write(output, version);
    }

    static void write(final Path output, final String version) throws IOException {
        // getParent is null for a bare file name such as out.json, which goes into the working
        // directory with nothing to create.
        final Path parent = output.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // Resources close in reverse order, so the generator finishes its JSON before the writer
        // closes the file, and an existing file is overwritten.
        try (final Writer writer = Files.newBufferedWriter(output, StandardCharsets.UTF_8);
                final OracleJsonGenerator jsonGenerator =
                        JSON_FACTORY.createJsonTextGenerator(writer)) {
            jsonGenerator.write(toJson(version));
        }
    }

    private static OracleJsonObject toJson(final String version) {
        final OracleJsonObject operatorCounters = JSON_FACTORY.createObject();
        // The three operator groups nest under one key instead of sitting at the top level.
        operatorCounters.put("expressions", features(FeatureType.OPERATOR_EXPRESSIONS));
        operatorCounters.put("match", features(FeatureType.OPERATOR_MATCH));
        operatorCounters.put("groupAccumulators", features(FeatureType.OPERATOR_ACCUMULATOR));

        final OracleJsonObject document = JSON_FACTORY.createObject();
        document.put("version", version == null ? "" : version);
        document.put("commands", features(FeatureType.COMMAND));
        document.put("operatorCounters", operatorCounters);
        document.put("aggStageCounters", features(FeatureType.STAGE));
        return document;
    }

    private static OracleJsonArray features(final FeatureType type) {
        final OracleJsonArray array = JSON_FACTORY.createArray();
        // Each call scans the whole list, so a type with no features still yields an empty array
        // rather than a missing key.
        for (final Feature feature : MongoFeatures.listAllSupportedFeatures()) {
            if (feature.getType() == type) {
                array.add(feature(feature));
            }
        }
        return array;
    }

    private static OracleJsonObject feature(final Feature feature) {
        final OracleJsonObject object = JSON_FACTORY.createObject();
        object.put("name", feature.getName());
        // The preview flag is written only when true, so other entries carry just their name.
        if (feature.isPreview()) {
            object.put("preview", true);
        }
        return object;
    }
}
