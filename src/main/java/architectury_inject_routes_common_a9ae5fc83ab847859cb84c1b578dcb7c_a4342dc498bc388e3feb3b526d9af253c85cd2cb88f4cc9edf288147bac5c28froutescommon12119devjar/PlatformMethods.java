/*
 * Reports the target platform as the fixed string neoforge on every call.
 */
package architectury_inject_routes_common_a9ae5fc83ab847859cb84c1b578dcb7c_a4342dc498bc388e3feb3b526d9af253c85cd2cb88f4cc9edf288147bac5c28froutescommon12119devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "neoforge";
    }
}
