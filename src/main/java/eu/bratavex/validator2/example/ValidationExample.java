/*
 * A command-line example that picks one of four JSON profiles by name, parses a record file with
 * JsonPath and validates it. It prints the score and each guideline's status with its error
 * messages. A wrong argument count or an unknown profile exits with code 2.
 */
package eu.bratavex.validator2.example;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import eu.bratavex.validator2.result_models.StandardResult;
import eu.bratavex.validator2.result_models.ValidationProblem;
import eu.bratavex.validator2.result_models.ValidationResult;
import eu.bratavex.validator2.validation.json.CrossrefApiV4Profile;
import eu.bratavex.validator2.validation.json.DataCiteApiV4Profile;
import eu.bratavex.validator2.validation.json.DcatDataV4Profile;
import eu.bratavex.validator2.validation.json.JSONApplicationProfile;
import eu.bratavex.validator2.validation.json.SchemaOrgProfile;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Example of the validator library: scores a JSON record against a profile.
 * Arguments: crossref|datacite|dcat|schemaorg, the JSON file, optionally FAIR rule ids (e.g. F1 F2).
 */
public class ValidationExample {

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: ValidationExample crossref|datacite|dcat|schemaorg <record.json> [FAIR rule id ...]");
            // Exit code 2 marks a usage error, so it is not confused with a validation outcome.
            System.exit(2);
        }
        JSONApplicationProfile profile;
        switch (args[0]) {
            case "crossref": profile = new CrossrefApiV4Profile(); break;
            case "datacite": profile = new DataCiteApiV4Profile(); break;
            case "dcat": profile = new DcatDataV4Profile(); break;
            case "schemaorg": profile = new SchemaOrgProfile(); break;
            default:
                System.err.println("unknown profile: " + args[0]);
                System.exit(2);
                // System.exit does not return, but the compiler cannot tell; the return lets
                // profile count as definitely assigned below.
                return;
        }
        // A missing or unreadable file makes this throw, and main passes the IOException on.
        DocumentContext json = JsonPath.parse(new File(args[1]));
        // With exactly two arguments, the sublist is empty, and validate then keeps every
        // guideline.
        List<String> fairRuleIds = Arrays.asList(args).subList(2, args.length);

        // The file path serves as the record id in the result.
        ValidationResult result = profile.validate(args[1], fairRuleIds, json);
        // The score is a percent of the profile's maximum score, printed with two decimals, for
        // example 87.50.
        System.out.printf("%s%nscore: %.2f%n", profile.name(), result.getScore());
        for (Map.Entry<String, StandardResult> e : result.getResults().entrySet()) {
            System.out.println(e.getValue().getStatus() + "  " + e.getKey());
            // Only errors are listed; warnings held in the same result are not printed.
            for (ValidationProblem p : e.getValue().getErrors()) {
                System.out.println("    " + p.getMessage());
            }
        }
    }
}
