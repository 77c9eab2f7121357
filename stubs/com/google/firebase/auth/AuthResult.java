// Stand-in for Google's Firebase Authentication result, a cloud service no machine here reaches:
// the project only passes it through its Task, so it carries nothing.
package com.google.firebase.auth;

public interface AuthResult {
}
