/*
 * Stand-in backend: the modules the server is made of, one line each.
 */
package stubserver;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

final class Modules {
    static final List<Supplier<Module>> ALL = Arrays.asList(
            Accounts::new,
            StartEndpoints::new,
            ProviderSignInPages::new,
            ProviderAccountsEndpoints::new,
            ShellEndpoints::new,
            BookingEndpoints::new,
            AuthEndpoints::new,
            SearchEndpoints::new,
            GoogleMapsEndpoints::new,
            IntercityEndpoints::new,
            OneTapEndpoints::new
    );

    private Modules() {
    }
}
