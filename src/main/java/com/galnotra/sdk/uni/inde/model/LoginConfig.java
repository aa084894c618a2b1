/*
 * Extends the shared UI settings with login-screen options: a background asset name, an
 * activation-code switch and a login type. The nested builder's setters write straight into the
 * LoginConfig it holds and raise a matching has-set flag. apply pulls values from another config.
 * copyToBuilder pushes only the flagged values into a builder, so unset options keep the target's
 * own defaults.
 */
package com.galnotra.sdk.uni.inde.model;

public class LoginConfig extends UIConfig {

    protected LoginConfig(){

    }

    /**
     * Each has-set flag records that its value was given through the builder. copyToBuilder reads
     * the flag rather than testing the value, so an explicit null asset name or a false switch
     * still gets carried over.
     */
    public boolean hasSetBgAssetFileName = false;
    public String bgAssetFileName ;

    public boolean hasSetNeedActivationCode = false;
    public boolean needActivationCode;

    public LoginType loginType;

    public enum LoginType {

        TYPE_QQ,

        TYPE_WECHAT
    }

    @Override
    public void apply(UIConfig config) {

        super.apply(config);

        // The base fields are always copied first. The login-specific ones are copied only when
        // the source is itself a LoginConfig, so a plain UIConfig leaves them untouched.
        if(config instanceof LoginConfig){
            hasSetBgAssetFileName = ((LoginConfig)config).hasSetBgAssetFileName;
            bgAssetFileName = ((LoginConfig)config).bgAssetFileName;

            hasSetNeedActivationCode = ((LoginConfig) config).hasSetNeedActivationCode;
            needActivationCode = ((LoginConfig) config).needActivationCode;
        }
    }

    @Override
    public void copyToBuilder(UIConfig.Builder builder) {

        super.copyToBuilder(builder);

        // The background asset and needActivationCode are carried over when set; loginType stays
        // at the target builder's value.
        if(builder instanceof LoginConfig.Builder){
            if(hasSetBgAssetFileName){
                ((LoginConfig.Builder)builder).setBackgroundImageAssetName(bgAssetFileName);
            }
            if(hasSetNeedActivationCode){
                ((LoginConfig.Builder)builder).setNeedActivationCode(needActivationCode);
            }
        }
    }


    public static class Builder extends UIConfig.Builder{

        public Builder(){
            super();
            // super() has already made a plain UIConfig. Replacing it here makes the inherited
            // setters write into a LoginConfig, which build and the casts below rely on.
            config = new LoginConfig();
        }


        @Override
        public LoginConfig.Builder setIsLandscape(boolean isLandscape){

            // The parent setter returns this builder, so the cast always succeeds and chained
            // calls keep the login builder type.
            return (LoginConfig.Builder) super.setIsLandscape(isLandscape);
        }

        @Override
        public LoginConfig.Builder setAllowReverse(boolean allowReverse){

            return (LoginConfig.Builder) super.setAllowReverse(allowReverse);
        }

        @Override
        public LoginConfig.Builder setBackgroundImagePath(String bgFilePath){

            return (LoginConfig.Builder) super.setBackgroundImagePath(bgFilePath);
        }

        @Override
        public LoginConfig build(){

            return (LoginConfig) config;
        }

        public LoginConfig.Builder setBackgroundImageAssetName(String assetName){

            ((LoginConfig)config).hasSetBgAssetFileName = true;
            ((LoginConfig)config).bgAssetFileName = assetName;

            return this;
        }

        public LoginConfig.Builder setNeedActivationCode(boolean needActivationCode){

            ((LoginConfig) config).hasSetNeedActivationCode = true;
            ((LoginConfig) config).needActivationCode = needActivationCode;

            return this;
        }

        public LoginConfig.Builder setLoginType(LoginType type){

            ((LoginConfig) config).loginType = type;
            return this;
        }
    }
}
