/*
 * Parses one text policy that permits members of Group admins to view any resource, parses two
 * User entities from JSON, then asks one Authorizer about viewing Photo p1 for each user and
 * prints the decision with its reasons. The two requests differ only in the principal, and the two
 * users differ only in alice's parent link to Group admins, which is what the policy's principal
 * in clause tests.
 */
import io.elbetix.authz.engine.api.Authorizer;
import io.elbetix.authz.engine.api.Request;
import io.elbetix.authz.engine.api.Response;
import io.elbetix.authz.engine.ast.PolicySet;
import io.elbetix.authz.engine.entity.Entities;
import io.elbetix.authz.engine.entity.EntityUID;
import io.elbetix.authz.engine.parser.AuthzPolicyBuilder;
import io.elbetix.authz.engine.parser.EntityJsonParser;

/** The README example: parse policies and entities, then authorize two requests. */
public class Example {
    public static void main(String[] args) {
        PolicySet policies = AuthzPolicyBuilder.parse("""
            @id("admins-view")
            permit (principal in Group::"admins", action == Action::"view", resource);
            """);
        // Alice lists Group admins among her parents, while bob's parents list is empty, so
        // nothing links him to the group.
        Entities entities = EntityJsonParser.parse("""
            [{"uid": {"type": "User", "id": "alice"}, "attrs": {},
              "parents": [{"type": "Group", "id": "admins"}]},
             {"uid": {"type": "User", "id": "bob"}, "attrs": {}, "parents": []}]
            """);
        Authorizer authorizer = new Authorizer();
        for (String user : new String[] {"alice", "bob"}) {
            Request request = new Request(new EntityUID("User", user),
                new EntityUID("Action", "view"), new EntityUID("Photo", "p1"));
            // The same policy set and entity store serve both iterations, so any difference in the
            // output comes from the principal alone.
            Response response = authorizer.isAuthorized(request, policies, entities);
            System.out.println(user + ": " + response.decision() + " " + response.reasons());
        }
    }
}
