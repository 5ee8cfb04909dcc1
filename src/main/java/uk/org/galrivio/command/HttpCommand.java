/*
 * Builds an OkHttp request from a Command's arguments, sends it on a new client, and throws unless
 * the response is successful.
 */
package uk.org.galrivio.command;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Runs an HTTP command: "http|url" is a GET, "http|url|contentType|body" a POST of the body.
 */
public class HttpCommand {
    public void execute(Command command) throws Exception {
        Request.Builder request = new Request.Builder().url(command.arguments[0]);
        // Three or more arguments make a POST, with arguments[1] as the media type and
        // arguments[2] as the body. Two arguments stay a GET.
        if (command.arguments.length > 2) {
            request.post(RequestBody.create(command.arguments[2], MediaType.parse(command.arguments[1])));
        }

        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new Exception("HTTP command failed with code " + response.code() + ": " + command.arguments[0]);
            }
        }
    }
}
