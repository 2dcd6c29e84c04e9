/*
 * Role record whose displayName falls back to id when name is blank.
 */
package com.example.clocktowerlevels.script;

public record RoleInfo(String id, String name, String type, String ability, String team) {
    public String displayName() {
        return name == null || name.isBlank() ? id : name;
    }
}
