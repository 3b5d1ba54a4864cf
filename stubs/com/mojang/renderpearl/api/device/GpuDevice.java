// Stand-in for the renderer's GpuDevice: hands out textures, views and encoders that keep their sizes; no GPU.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.function.Supplier;

public class GpuDevice {
    private final DeviceInfo deviceInfo = new DeviceInfo(false);

    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height,
            int depthOrLayers, int mipLevels) {
        // The texture only records its format and sizes; Minecraft's device allocates a GPU
        // texture here.
        return new GpuTexture(label.get(), usage, format, width, height, depthOrLayers, mipLevels);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public static final class DeviceInfo {
        private final boolean zZeroToOne;

        public DeviceInfo(boolean zZeroToOne) {
            this.zZeroToOne = zZeroToOne;
        }

        /** Whether clip-space depth runs 0..1 (false: -1..1, as in OpenGL). */
        public boolean isZZeroToOne() {
            return zZeroToOne;
        }
    }
}
