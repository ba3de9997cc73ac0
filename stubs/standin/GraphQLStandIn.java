// Stand-in: not the code of any outside service. A small working replacement, on this machine, for
// a GraphQL API behind a GRAPHQL data source (fsConnectionGraphQL), which posts the queries of its
// settings list_query, get_query, put_query and delete_query with the variables directory, name
// and content. It answers the query whose first field is one of these four, keeping the files in
// the folders of ApiStandIn (credentials are checked as there):
//   files(directory)                 [{name, size, modified}] of the directory
//   file(directory, name)            {name, content}
//   putFile(directory, name, content)  keeps the file, true
//   deleteFile(directory, name)      removes the file, true
// e.g. list_query=query($directory: String) { files(directory: $directory) { name size modified } }
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GraphQLStandIn extends ApiStandIn {

    private static final Pattern FIRST_FIELD = Pattern.compile("\\{\\s*(\\w+)");

    public GraphQLStandIn(int port, String theAuthProvider, String theUser, String theSecret) throws IOException {
        super(port, theAuthProvider, theUser, theSecret);
    }

    @Override
    protected void serve(HttpExchange exchange, String thePath) throws IOException {
        JsonObject request = JsonParser.parseString(new String(body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject variables = request.getAsJsonObject("variables");
        Matcher field = FIRST_FIELD.matcher(request.get("query").getAsString());
        String name = field.find() ? field.group(1) : "";
        Map<String, Item> folder = folder(variables.get("directory").getAsString());
        String file = variables.get("name").isJsonNull() ? null : variables.get("name").getAsString();
        JsonElement value = null;
        synchronized (folder) {
            if (name.equals("files"))
                value = list(variables.get("directory").getAsString());
            else if (name.equals("file") && folder.containsKey(file)) {
                JsonObject content = new JsonObject();
                content.addProperty("name", file);
                content.addProperty("content", new String(folder.get(file).content, StandardCharsets.UTF_8));
                value = content;
            } else if (name.equals("putFile")) {
                folder.put(file, new Item(variables.get("content").getAsString().getBytes(StandardCharsets.UTF_8), "text/plain"));
                value = new JsonPrimitive(true);
            } else if (name.equals("deleteFile") && folder.remove(file) != null)
                value = new JsonPrimitive(true);
        }
        JsonObject answer = new JsonObject();
        if (value == null)
            answer.add("errors", new Gson().toJsonTree(List.of(Map.of("message", "No file [" + file + "] for " + name + ", or no such field"))));
        else {
            answer.add("data", new JsonObject());
            // The whole value goes back whatever fields the query selects, while a GraphQL server
            // answers only the selected fields.
            answer.getAsJsonObject("data").add(name, value);
        }
        reply(exchange, 200, "application/json", answer.toString());
    }

    /** java standin.GraphQLStandIn port BASIC user password | APIKEY name value | NONE */
    public static void main(String[] args) throws Exception {
        runUntilStopped(new GraphQLStandIn(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "", args.length > 3 ? args[3] : ""));
    }
}
