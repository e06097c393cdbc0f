// Stand-in for com.linkedin.platform.listeners.ApiResponse (not served by any registry).
// ShareHandler only names the type.
package com.linkedin.platform.listeners;

public class ApiResponse {
}
