/*
 * Holds one lobby's settings: a permission, a world name, a point with facing, a radius, and flags
 * for using the world spawn, allowing the default world and enforcing the radius. Values enter
 * only through the constructor and are read back through getters.
 */
package com.ixdador.model;

/**
 * One lobby as read from the config. All fields are final, so any change needs a new instance.
 */
public class LobbyDefinition {
    private final String id;
    private final String permission;
    private final String worldName;
    private final boolean useWorldSpawn;
    private final boolean allowDefaultWorld;
    /**
     * Coordinates are doubles and facing is float, the same types a Bukkit Location takes, so they
     * pass across unchanged.
     */
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;
    private final double radius;
    private final boolean enforceRadius;

    /**
     * Arguments are taken in field order and stored as given, with no range, null or consistency
     * checks.
     */
    public LobbyDefinition(String id, String permission, String worldName, boolean useWorldSpawn,
            boolean allowDefaultWorld, double x, double y, double z, float yaw, float pitch, double radius,
            boolean enforceRadius) {
        this.id = id;
        this.permission = permission;
        this.worldName = worldName;
        this.useWorldSpawn = useWorldSpawn;
        this.allowDefaultWorld = allowDefaultWorld;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.radius = radius;
        this.enforceRadius = enforceRadius;
    }

    public String getPermission() {
        return permission;
    }

    public String getWorldName() {
        return worldName;
    }

    public boolean isUseWorldSpawn() {
        return useWorldSpawn;
    }

    public boolean isAllowDefaultWorld() {
        return allowDefaultWorld;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public double getRadius() {
        return radius;
    }

    public boolean isEnforceRadius() {
        return enforceRadius;
    }
}
