package oracle.ml.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The offline checks: a command as the profiler logged it, checked against what the server
 * supports, and the feature list written as JSON.
 */
class ValidationJobsTest {

    @Test
    void commandsAreCheckedAgainstTheServer() {
        MongoCommandValidator validator = new MongoCommandValidator();
        ValidationResult ok = validator.validate(BsonDocument.parse(
            "{op: 'command', command: {aggregate: 'c', pipeline: [{$match: {a: {$gt: 1}, b: /x/i}}, {$limit: 5}]}}"),
            23, 26, false);
        assertEquals(0, ok.getIssues().size(), () -> ok.getIssues().get(0).getMessage());

        ValidationResult bad = validator.validate(BsonDocument.parse(
            "{op: 'query', command: {find: 'c', filter: {a: {$frobnicate: 1}}}}"), 23, 26, false);
        assertEquals(1, bad.getIssues().size());
        assertEquals(ValidationIssue.Severity.FAILURE, bad.getIssues().get(0).getSeverity());

        ValidationResult documents = validator.validate(BsonDocument.parse(
            "{op: 'command', command: {aggregate: 1, pipeline: [{$documents: [{a: 1}]}, {$match: {a: 1}}]}}"),
            23, 26, false);
        assertEquals(0, documents.getIssues().size(), () -> documents.getIssues().get(0).getMessage());

        ValidationResult mapReduce = validator.validate(BsonDocument.parse("{op: 'mapReduce'}"), 23, 26, false);
        assertEquals(ValidationIssue.Severity.FAILURE, mapReduce.getIssues().get(0).getSeverity());
    }

    @Test
    void featureListIsWrittenAsJson(@TempDir Path dir) throws Exception {
        Path out = dir.resolve("features/mongo.json");
        MongoFeaturesJsonGenerator.main(new String[] { out.toString(), "26.1" });
        BsonDocument json = BsonDocument.parse(new String(Files.readAllBytes(out), StandardCharsets.UTF_8));
        assertEquals("26.1", json.getString("version").getValue());
        assertTrue(json.getArray("aggStageCounters").stream()
            .anyMatch(s -> s.asDocument().getString("name").getValue().equals("$match")));
    }
}
