/*
 * Base screen settings shared by UI configs: orientation, whether reversing is allowed, and a
 * background image path. The Builder raises a has-set flag for each value, so copyToBuilder can
 * pass on only what was chosen explicitly. Subclasses extend both the config and its Builder.
 */
package com.galnotra.sdk.uni.inde.model;

public class UIConfig {

    protected UIConfig(){

    }

    public boolean hasSetIsLandscape = false;
    public boolean isLandscape;

    public boolean hasSetAllowReverse = false;
    public boolean allowReverse = false;


    public boolean hasSetBgFilePath = false;
    public String bgFilePath;

    public void apply(UIConfig config){

        if(config != null){

            hasSetIsLandscape = config.hasSetIsLandscape;
            isLandscape = config.isLandscape;

            hasSetBgFilePath = config.hasSetBgFilePath;
            bgFilePath = config.bgFilePath;
        }
    }

    /**
     * A null builder is ignored. Otherwise each value is pushed only if its flag is set, leaving
     * the builder's own value in place.
     */
    public void copyToBuilder(Builder builder){

        if(builder != null){

            if(hasSetIsLandscape){
                builder.setIsLandscape(isLandscape);
            }

            if(hasSetAllowReverse){
                builder.setAllowReverse(allowReverse);
            }

            if(hasSetBgFilePath){
                builder.setBackgroundImagePath(bgFilePath);
            }
        }
    }

    public static class Builder{

        /**
         * This field is protected so subclass builders can swap in their own config type after
         * this constructor runs. All setters here write through this reference.
         */
        protected UIConfig config;

        public Builder(){

            config = new UIConfig();
        }

        public Builder setIsLandscape(boolean isLandscape){

            config.hasSetIsLandscape = true;
            config.isLandscape = isLandscape;

            return this;
        }

        public Builder setAllowReverse(boolean allow){

            config.hasSetAllowReverse = true;
            config.allowReverse = allow;

            return this;
        }

        public Builder setBackgroundImagePath(String bgFilePath){

            config.hasSetBgFilePath = true;
            config.bgFilePath = bgFilePath;

            return this;
        }

        public UIConfig build(){

            return config;
        }
    }
}
