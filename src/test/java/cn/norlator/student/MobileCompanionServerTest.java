/*
 * Drives MobileCompanionServer over real HTTP with java.net.http. The server takes suppliers for
 * plan blocks, time zone and overview, plus a consumer that receives completed task ids. Unpaired
 * requests get 401, and a wrong pairing code uses the code up, so only a restart with a fresh code
 * allows pairing. A successful pair sets a cookie that later requests send back, and with it the
 * page shows the block and the warning while /complete accepts only a known task id.
 */
package cn.norlator.student;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.norlator.store.StudentDataRepository.PlannedStudyBlock;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MobileCompanionServerTest {
    private final HttpClient http = HttpClient.newHttpClient();

    @Test
    void phoneSeesAndCompletesThePlanOnlyAfterPairingOnce() throws Exception {
        // Collects the task ids the server hands to its completion callback, so the test sees
        // exactly which completions got through.
        List<String> completed = new ArrayList<>();
        // The task id task-1 is the only one /complete is expected to accept.
        var block = new PlannedStudyBlock("b1", "task-1", "复习线性代数", Instant.now(), 30, true, "TASK", "math");
        var overview = new MobileCompanionOverview(Instant.now(), List.of(new MobileCompanionOverview.Item(
                "资料尚无第二份备份", "", Instant.now(), MobileCompanionOverview.Level.WARNING)), null, null);
        try (var server = new MobileCompanionServer(() -> List.of(block), completed::add,
                () -> ZoneId.of("Asia/Shanghai"), () -> overview)) {
            var access = server.start();
            URI home = access.url();
            // Without a cookie, the home page answers 401 and must not reveal the block's title.
            var anonymous = send(get(home), "");
            assertEquals(401, anonymous.statusCode());
            assertFalse(anonymous.body().contains("复习线性代数"));
            assertEquals(401, send(post(home.resolve("/complete"), "taskId=task-1"), "").statusCode());
            // A wrong guess uses up the code: the right one is refused until sharing starts again.
            assertEquals(403, send(post(home.resolve("/pair"), "code=x" + access.pairingCode()), "").statusCode());
            assertEquals(403, send(post(home.resolve("/pair"), "code=" + access.pairingCode()), "").statusCode());
            // Closing and starting again yields a new URL and pairing code, which is why access
            // and home are reassigned.
            server.close();
            access = server.start();
            home = access.url();

            var paired = send(post(home.resolve("/pair"), "code=" + access.pairingCode()), "");
            assertEquals(303, paired.statusCode());
            // Keeps only the name=value part before the first semicolon, since that is all a
            // Cookie header carries.
            String cookie = paired.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
            // The code is one-time: a second phone cannot pair with it.
            assertEquals(403, send(post(home.resolve("/pair"), "code=" + access.pairingCode()), "").statusCode());

            var plan = send(get(home), cookie);
            assertTrue(plan.body().contains("复习线性代数") && plan.body().contains("资料尚无第二份备份"), plan.body());
            // An id not among the supplied blocks gets 404 and never reaches the consumer, so
            // completed ends up holding only task-1.
            assertEquals(404, send(post(home.resolve("/complete"), "taskId=other"), cookie).statusCode());
            assertEquals(303, send(post(home.resolve("/complete"), "taskId=task-1"), cookie).statusCode());
            assertEquals(List.of("task-1"), completed);
            // close runs once more when try-with-resources ends.
            server.close();
            assertFalse(server.running());
        }
    }

    private HttpRequest.Builder get(URI uri) { return HttpRequest.newBuilder(uri); }

    private HttpRequest.Builder post(URI uri, String form) {
        return HttpRequest.newBuilder(uri).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form));
    }

    private HttpResponse<String> send(HttpRequest.Builder request, String cookie) throws Exception {
        // An empty string means no cookie, so the header is added only once one has been captured.
        if (!cookie.isEmpty()) request.header("Cookie", cookie);
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
