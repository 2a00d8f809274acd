package CaltaRia;

class TokenStoreFactory
{
    public TokenStore createStore(ProcessContext feed, String tokenLocation)
        throws Exception
    {
        if(Platform.isNullOrEmpty(tokenLocation))
            return null;
        if(tokenLocation.startsWith("memory://"))
            return MemoryTokenStore.open(tokenLocation);
        if(ProviderTokenStore.handles(tokenLocation))
            return ProviderTokenStore.open(feed, tokenLocation);
        if(tokenLocation.startsWith("externalToken://"))
            throw ErrorFactory.create("TokenStoreFactory", "externalToken:// indicates external token store, but none was configured", new Object[0]);
        else
            return new FileTokenStore(Platform.resolvePath(tokenLocation));
    }

    public TokenStoreFactory()
    {
    }
}
