/*
 * Turns the JSON text read from the database into a PAREntity, one StateEntity per array element,
 * stamped with the given seconds left.
 */
package oracle.dbtools.rest.par.state;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Iterator;

import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides(PARStateDecoder.class)
public class PARStateDecoder {

    public PAREntity decode(String rawJSON, BigDecimal timeLeft) {
        JsonReader reader = Json.createReader(new StringReader(rawJSON));
        // The root must be a JSON array, and every element is cast to JsonObject, so any other
        // element type throws.
        JsonArray rootArray = reader.readArray();

        Iterator<JsonValue> value = rootArray.iterator();
        PAREntity.Builder par = new PAREntity.Builder();
        par.setTimeLeft(timeLeft);

        while (value.hasNext()) {
            StateEntity entity = decodeObject(((JsonObject) value.next()));
            par.addEntity(entity);
        }
        return par.build();

    }

    /**
     * alias, type, prefix, pattern and method must all be present as strings; handlerId is
     * optional and stays null when absent.
     */
    private StateEntity decodeObject(JsonObject object) {
        StateEntity entity = new StateEntity(
                object.getString("alias"),
                object.getString("type"),
                object.getString("prefix"),
                object.getString("pattern"),
                object.getString("method"),
                object.containsKey("handlerId") ? object.getJsonNumber("handlerId").bigDecimalValue() : null);
        return entity;
    }

}
