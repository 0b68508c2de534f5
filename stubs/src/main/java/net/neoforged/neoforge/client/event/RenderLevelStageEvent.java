// Stand-in for NeoForge's RenderLevelStageEvent: one stage of the level render, with its camera and view matrix.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;
import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final Camera camera;
    private final Matrix4f modelViewMatrix;

    public RenderLevelStageEvent(Stage stage, Camera camera, Matrix4f modelViewMatrix) {
        this.stage = stage;
        this.camera = camera;
        this.modelViewMatrix = modelViewMatrix;
    }

    public Stage getStage() { return stage; }

    public Camera getCamera() { return camera; }

    public Matrix4f getModelViewMatrix() { return modelViewMatrix; }

    /**
     * Only two stages exist here; NeoForge has more, such as AFTER_ENTITIES and AFTER_PARTICLES.
     */
    public static final class Stage {
        public static final Stage AFTER_SKY = new Stage("after_sky");
        public static final Stage AFTER_LEVEL = new Stage("after_level");

        private final String name;

        private Stage(String name) { this.name = name; }

        @Override
        public String toString() { return name; }
    }
}
