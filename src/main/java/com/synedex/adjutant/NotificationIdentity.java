/*
 * Parses notification identity strings of four or five colon-separated parts, a fixed version tag,
 * user id, conversation id, decimal sequence and optional message id, and compares sequences
 * numerically.
 */
package com.synedex.adjutant;

import java.math.BigInteger;

final class NotificationIdentity {
  final String userId;
  final String conversationId;
  final String messageSeq;
  final String messageId;

  private NotificationIdentity(String[] parts) {
    userId = parts[1];
    conversationId = parts[2];
    messageSeq = parts[3];
    messageId = parts.length == 5 ? parts[4] : "";
  }

  static NotificationIdentity parse(String value) {
    if (value == null) return null;
    // The -1 limit keeps trailing empty parts, so a value ending in ":" gives an empty fifth part
    // and is rejected.
    String[] parts = value.split(":", -1);
    if ((parts.length != 4 && parts.length != 5) || !"opitor-im-v1".equals(parts[0])
        || parts[1].isEmpty() || parts[2].isEmpty() || !sequence(parts[3])
        || (parts.length == 5 && parts[4].isEmpty())) return null;
    return new NotificationIdentity(parts);
  }

  static boolean sequence(String value) { return value != null && value.matches("[0-9]{1,20}"); }

  static boolean atMost(String value, String ceiling) {
    return sequence(value) && sequence(ceiling)
        && new BigInteger(value).compareTo(new BigInteger(ceiling)) <= 0;
  }
}
