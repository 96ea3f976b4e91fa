/*
 * Handles a POST whose JSON body holds a "data" array of [parent, child] string pairs and answers
 * success only when those pairs form a valid collection hierarchy: no node has two parents and
 * there is no cycle. The body is read with a size cap, then each pair is checked by
 * requireEdgePair and requireNodeName, whose IllegalArgumentException becomes a 400. One pass over
 * the pairs fills the adjacency map, the indegree map and the node set. An indegree check follows,
 * then a Kahn-style topological sort that counts how many nodes can be removed.
 */
package oracle.dbtools.baas;

import jakarta.inject.Inject;
import jakarta.json.JsonArray;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-panel/project/rel/:project_id/checkcycle"))
@Provides({HttpServletBase.class})
@EnabledBy("feature.fusabase")
public class CheckCycleServlet extends BAASOperationServlet {
    // The cap is 65,536 bytes (64 KiB). A larger body is answered with 413 before any graph is
    // built.
    static final int MAX_CHECK_CYCLE_BODY_BYTES = 65_536;
	private static final long serialVersionUID = -7147812646598104541L;

	@Inject
    CheckCycleServlet(Log log, Connection conn, PathTemplates pathTemplates) {
    	super(conn, log, pathTemplates);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.fine("CheckCycleServlet doPost");

        //Builds the graph as a Map
        Map<String, ArrayList<String>> map = new HashMap<>();
        // Only edge destinations get an entry here. Nodes that are never a child have no entry and
        // are read as 0 through getOrDefault.
        Map<String, Integer> indegree = new HashMap<>();

        //Set of all the nodes (Collections)
        HashSet<String> allNodes = new HashSet<>();

        JsonObject jsonObject;
        try {
            // A body over the cap gets 413. A JsonException or IllegalStateException from reading
            // gets 400 with a fixed message.
            jsonObject = BAAS.Request.safeReadBody(req, MAX_CHECK_CYCLE_BODY_BYTES);
        } catch (BAAS.Request.BodyTooLargeException e) {
            BAAS.Response.onError(resp, 413, e.getMessage());
            return;
        } catch (JsonException | IllegalStateException e) {
            BAAS.Response.onError(resp, 400, "Request body must be a JSON object");
            return;
        }

        JsonArray jsonArray;
        try {
            jsonArray = requireCheckCycleData(jsonObject);
        } catch (IllegalArgumentException e) {
            // Wrong field type or shape returns 400 with the validation message.
            BAAS.Response.onError(resp, 400, e.getMessage());
            return;
        }

        log.finer("Received the json, constructing the map");
        //Makes a list for each sub-collection that is adjacent to the node
        //And updates the indegree of each destination
        for(int i = 0; i < jsonArray.size(); i++){
            JsonArray nestedArray;
            String key;
            String value;
            try {
                // Each pair is validated inside the loop, so a bad pair at index i stops the
                // request with 400, even though earlier pairs were already added to the maps.
                nestedArray = requireEdgePair(jsonArray, i);
                key = requireNodeName(nestedArray, 0);
                value = requireNodeName(nestedArray, 1);

                allNodes.add(key);
                allNodes.add(value);
            } catch (IllegalArgumentException e) {
                BAAS.Response.onError(resp, 400, e.getMessage());
                return;
            }

            // getOrDefault plus put stores a new list only for a first-seen parent. A repeated
            // pair is appended again rather than deduplicated.
            ArrayList<String> temp = map.getOrDefault(key, new ArrayList<>());
            temp.add(value);
            map.put(key, temp);
            // Duplicates count twice here. For example, [["a","b"],["a","b"]] gives b an indegree
            // of 2, so the check below rejects it as having multiple parents. A self pair
            // ["a","a"] gives a an indegree of 1.
            indegree.put(value, indegree.getOrDefault(value, 0) + 1);
        }
        log.fine("Finished map construction, checking indegree");
        
        //Maps with indegree greater than one are considered as
        //an error as there are multiple parents for a sub-collection
        for(String node : allNodes){
            // Each node must have at most one parent. This is checked over allNodes so that a
            // rejection happens before the sort runs.
            if(indegree.getOrDefault(node, 0) > 1){
                BAAS.Response.onError(resp, 400, "Invalid Mappings, Sub-Collection with multiple Parent Collections!");
                return;
            }
        }

        log.fine("Finished indegree check, checking cycle");
        // Any unexpected exception during the sort is reported as 500 rather than 400.
        try{
            //Checks for cycles using topological sort
            Queue<String> queue = new LinkedList<>();

            //Collections with indegree 0 would be pushed into the queue
            for(String node : allNodes){
                // The sort starts from the roots, which are the nodes with no recorded indegree.
                if(indegree.getOrDefault(node, 0) == 0){
                    queue.add(node);
                }
            }

            //Counts number of removed nodes
            int processed = 0;
            while(!queue.isEmpty()){
                String node = queue.poll();
                processed++;

                //Iterates through the neighbours and remove the current node
                //from the neighbours indegree
                ArrayList<String> neighbours = map.get(node);

                if (neighbours != null) {
                    for (String nei : neighbours) {
                        // indegree.get is non-null here because every neighbour was a destination
                        // in the map-building loop and so got an entry.
                        int deg = indegree.get(nei) - 1;
                        indegree.put(nei, deg);

                        //After removing, if the indegree is 0, push it to the queue
                        if (deg == 0) {
                            queue.add(nei);
                        }
                    }
                }
            }

            //If number of removed nodes is less than number of nodes,
            //cycle exists
            if(processed != allNodes.size()){
                BAAS.Response.onError(resp, 400, "Invalid Mappings, Cycle Exists!");
                return;
            }
        }catch (Exception e) {
            BAAS.Response.onError(resp, 500, "Unable to check collection mapping");
            return;
        }
        log.fine("CheckCycleServlet finished");
        BAAS.Response.onSuccess(resp, "{\"success\": 1}");
    }

    // Rejects a null object, a missing "data" key, a JSON null, or any non-array value, all with
    // the same message.
    private static JsonArray requireCheckCycleData(JsonObject jsonObject) {
        if (jsonObject == null
                || !jsonObject.containsKey("data")
                || jsonObject.isNull("data")
                || jsonObject.get("data").getValueType() != JsonValue.ValueType.ARRAY) {
            throw new IllegalArgumentException("checkcycle request requires data array");
        }

        return jsonObject.getJsonArray("data");
    }

    // Checks the value type before calling getJsonArray, so a non-array element produces a
    // validation message instead of a ClassCastException. The edge must have exactly two items.
    private static JsonArray requireEdgePair(JsonArray data, int index) {
        JsonValue value = data.get(index);
        if (value == null || value.getValueType() != JsonValue.ValueType.ARRAY) {
            throw new IllegalArgumentException("checkcycle edge must be a two-item array");
        }

        JsonArray edge = data.getJsonArray(index);
        if (edge.size() != 2) {
            throw new IllegalArgumentException("checkcycle edge must contain exactly two node names");
        }

        return edge;
    }

    // Only JSON strings are accepted. Numbers and other types are rejected, not converted.
    private static String requireNodeName(JsonArray edge, int index) {
        JsonValue value = edge.get(index);
        if (value == null || value.getValueType() != JsonValue.ValueType.STRING) {
            throw new IllegalArgumentException("checkcycle node name must be a string");
        }

        return edge.getString(index);
    }
}
