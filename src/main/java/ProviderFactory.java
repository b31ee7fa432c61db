/*
 * Declares the single call a provider factory must answer: its providers.
 */
import java.util.List;

public interface ProviderFactory {

    public List getProviders();
}
