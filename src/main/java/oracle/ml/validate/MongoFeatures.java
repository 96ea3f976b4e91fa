/*
 * Builds once, at class load, a read-only catalog of stages, expression operators, commands and
 * accumulators. Each entry carries its type and preview flag. Entries come from those enums'
 * values in that order, and listAllSupportedFeatures hands out the same list on every call.
 */
package oracle.ml.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.ml.MongoCmd;
import oracle.ml.agg.MongoAccumulator;
import oracle.ml.agg.PipelineStage;
import oracle.ml.agg.expr.MongoExpression;

/**
 * This class is responsible for providing all mongo features available in mongo-api.
 */
public class MongoFeatures {

    public enum FeatureType{
        OPERATOR_EXPRESSIONS,
        COMMAND,
        STAGE,
        OPERATOR_ACCUMULATOR,
        OPERATOR_MATCH
    }

    public interface Feature{
        String getName();
        FeatureType getType();
        /**
         * @return true if this feature is in preview mode
         */
        default boolean isPreview(){ return false;}
    }

    /**
     * Filled only in the static block and wrapped unmodifiable, so every caller shares one list
     * and cannot change it.
     */
    private final static List<Feature> FEATURES;
    // all features (including preview versions) supported by mongo-api
    static {
        List<Feature> features = new ArrayList<>();

        // Every stage type is listed with no support check. Expressions need isSupported and a
        // non-null name, and commands need isSupported.
        for (PipelineStage.StageType stageType : PipelineStage.StageType.values())
            features.add(feature(stageType.getName(), FeatureType.STAGE, stageType.isPreview()));

        for (MongoExpression.ExpressionType expressionType : MongoExpression.ExpressionType.values())
            if (expressionType.isSupported() && expressionType.getName() != null)
                features.add(feature(expressionType.getName(), FeatureType.OPERATOR_EXPRESSIONS, expressionType.isPreview()));

        for (MongoCmd.CmdType commandType : MongoCmd.CmdType.values())
            if (commandType.isSupported())
                features.add(feature(commandType.getName(), FeatureType.COMMAND, commandType.isPreview()));

        // Accumulators are all listed, named by their enum constant name() rather than by a
        // getName value.
        for (MongoAccumulator.Accumulator accumulatorType : MongoAccumulator.Accumulator.values())
            features.add(feature(accumulatorType.name(), FeatureType.OPERATOR_ACCUMULATOR, accumulatorType.isPreview()));

        FEATURES = Collections.unmodifiableList(features);
    }

    // private constructor
    private MongoFeatures(){}

    /**
     * Each call captures the three values in an anonymous Feature whose isPreview returns the
     * given flag instead of the default false.
     */
    private static Feature feature(String name, FeatureType type, boolean preview) {
        return new Feature() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public FeatureType getType() {
                return type;
            }

            @Override
            public boolean isPreview() {
                return preview;
            }
        };
    }

    /**
     * @return list of all supported Mongo features (stages, operators, commands) supported by mongo-api
     */
    public static List<Feature> listAllSupportedFeatures(){
        return FEATURES;
    }

}
