// Stand-in for Minecraft's SignBlockEntity, written for this project: only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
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
        setChanged();
        return true;
    }

    public SignText getText(boolean isFrontText) {
        return isFrontText ? frontText : backText;
    }
}
