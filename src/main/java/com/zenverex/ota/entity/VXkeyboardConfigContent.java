/*
 * Holds one keyboard-to-gamepad mapping configuration. It has a few scalar settings kept as
 * strings, plus a list of ContentBean entries; each entry pairs a key code btn with two gamepad
 * button codes and a display description. Equality looks only at the entry lists, in order, and
 * ignores the scalar settings and descriptions. setItemDescribe fills the descriptions from a
 * lookup map. clearInvalidData removes, in place, entries whose three button codes are all "00".
 */
package com.zenverex.ota.entity;

import com.zenverex.ota.sdk.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VXkeyboardConfigContent {

    private String mouse;
    private String mirror;
    private String mirrorType;
    private String r3dDeadzone;
    private String smooth;
    private String smoothAim;
    private List<ContentBean> content;

    public String getMouse() {
        return mouse;
    }

    public String getMirror() {
        return mirror;
    }

    public String getMirrorType() {
        return mirrorType;
    }

    public void setMouse(String mouse) {
        this.mouse = mouse;
    }

    public void setMirror(String mirror) {
        this.mirror = mirror;
    }

    public void setMirrorType(String mirrorType) {
        this.mirrorType = mirrorType;
    }

    public String getR3dDeadzone() {
        return r3dDeadzone;
    }

    public String getSmooth() {
        return smooth;
    }

    public String getSmoothAim() {
        return smoothAim;
    }

    public void setR3dDeadzone(String r3dDeadzone) {
        this.r3dDeadzone = r3dDeadzone;
    }

    public void setSmooth(String smooth) {
        this.smooth = smooth;
    }

    public void setSmoothAim(String smoothAim) {
        this.smoothAim = smoothAim;
    }

    public List<ContentBean> getContent() {
        return content;
    }

    public void setContent(List<ContentBean> content) {
        this.content = content;
    }

    /**
     * One mapping entry. Its identity is the triple btn, gamepadbtn1 and gamepadbtn2; describe is
     * display text only.
     */
    public static class ContentBean {

        private String btn;
        private String gamepadbtn1;
        private String gamepadbtn2;
        private String describe;

        public String getBtn() {
            return btn;
        }

        public void setBtn(String btn) {
            this.btn = btn;
        }

        public String getGamepadbtn1() {
            return gamepadbtn1;
        }

        public void setGamepadbtn1(String gamepadbtn1) {
            this.gamepadbtn1 = gamepadbtn1;
        }

        public String getGamepadbtn2() {
            return gamepadbtn2;
        }

        public void setGamepadbtn2(String gamepadbtn2) {
            this.gamepadbtn2 = gamepadbtn2;
        }

        public String getDescribe() {
            return describe;
        }

        public void setDescribe(String describe) {
            this.describe = describe;
        }

        /**
         * Two entries match only when all three button codes are non-null on both sides and
         * pairwise equal, and describe is ignored. An entry with any null button code therefore
         * never equals anything, not even itself.
         */
        @Override
        public boolean equals(Object obj) {
            if(obj instanceof ContentBean){
                if(btn == null || (((ContentBean)obj).getBtn()) == null  || gamepadbtn1 == null || gamepadbtn2 == null || (((ContentBean) obj).getGamepadbtn1()) == null || (((ContentBean) obj).getGamepadbtn2()) == null){
                    return false;
                }
                if(btn.equals(((ContentBean) obj).getBtn()) && gamepadbtn1.equals(((ContentBean) obj).getGamepadbtn1()) && gamepadbtn2.equals(((ContentBean) obj).getGamepadbtn2())){
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Compares entry lists position by position. Both null is equal, and both empty is equal. Null
     * against empty, either side empty against a non-empty list, and different sizes are all
     * unequal. For example, [A, B] against [A, B2] where B2 differs only in gamepadbtn2 returns
     * false at index 1.
     */
    @Override
    public boolean equals(Object obj) {
        boolean res = false;
        if(obj instanceof VXkeyboardConfigContent){
            if(content == null && (((VXkeyboardConfigContent) obj).getContent()) == null){
                return true;
            }else if(content != null && (((VXkeyboardConfigContent) obj).getContent()) != null){
                if(content.size() == 0 && (((VXkeyboardConfigContent) obj).getContent().size() == 0)){
                    return true;
                }
                if(content.size() == 0 || (((VXkeyboardConfigContent) obj).getContent().size() == 0)){
                    return false;
                }
                // Sizes match, so every index is valid on both lists; the first mismatching entry
                // ends the comparison.
                if(content.size() == ((VXkeyboardConfigContent) obj).content.size()){
                    for(int i = 0;i<content.size();i++){
                        if(!content.get(i).equals(((VXkeyboardConfigContent) obj).getContent().get(i))){
                            return res;
                        }
                    }
                    return true;
                }
            }
        }
        return res;
    }

    /**
     * Logs the map, then sets every non-null entry's describe to the map value for its composed
     * key. An entry whose key is absent gets null, which replaces any earlier description.
     */
    public void setItemDescribe(HashMap<String,String> remark){
        Logger.info("VXkeyboardConfigContent","remark key is null " + (remark == null));
        if(remark != null){
            Logger.info("VXkeyboardConfigContent","remark size is " + remark.size());
            for(Map.Entry<String,String> entry:remark.entrySet()){
                Logger.info("VXkeyboardConfigContent","remark key is "+entry.getKey() + " remark value is "+entry.getValue());
            }
        }
        if(content != null && content.size()>=0){
            Logger.info("VXkeyboardConfigContent","content size is "+content.size());
            for(ContentBean bean:content){
                if(bean != null){
                    // remark keys have the form "gamepadbtn1&gamepadbtn2&btn"
                    String key = bean.getGamepadbtn1() + "&" + bean.getGamepadbtn2() + "&" + bean.getBtn();
                    String value = remark == null ? null : remark.get(key);
                    Logger.info("VXkeyboardConfigContent","key is "+key+" remark is "+value);
                    bean.setDescribe(value);
                }
            }
        }
    }

    /**
     * Mutates the list it holds, so that list must support remove. Entries are checked in order,
     * and each match is removed at once.
     */
    public void clearInvalidData() {
        if(content != null && (content.size()>0)){
            for(int i=0;i<content.size();i++){
                ContentBean bean = content.get(i);
                String btn = bean.getBtn();
                String btn1 = bean.getGamepadbtn1();
                String btn2 = bean.getGamepadbtn2();

                // an entry with all buttons unset carries no mapping
                if("00".equals(btn) && "00".equals(btn1) && "00".equals(btn2)){
                    content.remove(i);
                    // Stepping back after the removal makes the element that shifted into index i
                    // get checked next. With two all-"00" entries: remove at 0, i becomes -1, the
                    // loop raises it to 0, and the second entry is removed as well. The log prints
                    // the already decremented index.
                    i--;
                    Logger.info("VXkeyboardConfigContent","content remove "+i);
                }

            }
        }
    }
}
