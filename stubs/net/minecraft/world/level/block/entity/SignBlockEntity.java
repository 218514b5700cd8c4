// Stand-in for Minecraft's SignBlockEntity, written for this project: only what the mod and the stand-in game call.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

/** A placed sign's front and back text. */
public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();

    public SignBlockEntity(BlockPos pos, BlockState blockState) {
        super(pos, blockState);
    }

    /** Sets the front ({@code isFrontText}) or back text; true when it changed. */
    public boolean setText(SignText text, boolean isFrontText) {
        SignText old = getText(isFrontText);
        if (text == old) {
            return false;
        }
        if (isFrontText) {
            frontText = text;
        } else {
            backText = text;
        }
        // This only marks the entity changed; Minecraft's sign also sends a block update to
        // clients here.
        setChanged();
        return true;
    }

    public SignText getText(boolean isFrontText) {
        return isFrontText ? frontText : backText;
    }

    /** Stand-in: each line is saved as its plain text (styles are not kept). */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("front_text", writeText(frontText));
        tag.put("back_text", writeText(backText));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        frontText = readText(tag.getCompound("front_text"));
        backText = readText(tag.getCompound("back_text"));
    }

    private static CompoundTag writeText(SignText text) {
        ListTag lines = new ListTag();
        for (int i = 0; i < 4; i++) lines.add(StringTag.valueOf(text.getMessage(i, false).getString()));
        CompoundTag tag = new CompoundTag();
        tag.put("messages", lines);
        return tag;
    }

    private static SignText readText(CompoundTag tag) {
        ListTag lines = tag.getList("messages", Tag.TAG_STRING);
        SignText text = new SignText();
        for (int i = 0; i < Math.min(4, lines.size()); i++) {
            text = text.setMessage(i, Component.literal(lines.getString(i)));
        }
        return text;
    }
}
